package com.meldetec.rutando.intro.JGView_04;

import android.view.View;

/**
 * Zooms the map in by one level.
 */
class ZoomInClickListener implements View.OnClickListener {
  final GuideFragment host;

  /**
   * Constructor
   * @param item GuideFragment
   */
  ZoomInClickListener(GuideFragment item) {
    host = item;
  }

  /**
   * Se llama cuando se hace clic en el botón de zoom-in
   * @param v View
   */
  @Override
  public void onClick(View v) {
    if (host.mapView != null)
      host.mapView.zoomTo(host.mapView.getZoom() + 1.0, 0);
  }
}
