package com.meldetec.rutando.intro.JGView_04;

import android.view.View;

/**
 * Moves the map back to its current centre.
 */
class ModeResetClickListener implements View.OnClickListener {
  final GuideFragment host;

  /**
   * Constructor
   * @param item GuideFragment
   */
  ModeResetClickListener(GuideFragment item) {
    host = item;
  }

  /**
   * Se llama cuando se hace clic
   * @param v View
   */
  @Override
  public void onClick(View v) {
    if (host.mapView != null)
      host.mapView.moveToTarget(0);
  }
}
