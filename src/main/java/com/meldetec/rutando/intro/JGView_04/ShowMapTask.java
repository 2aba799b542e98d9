/*
 * Runnable that makes the fragment's waiting-for-GPS view visible and then asks the map view to
 * render again, wherever the fragment posts it.
 */
package com.meldetec.rutando.intro.JGView_04;

import android.view.View;

import com.meldetec.library.extensions.ViewUtils;

class ShowMapTask implements Runnable {
  final GuideFragment host;

  /**
   * Constructor
   * @param item GuideFragment
   */
  ShowMapTask(GuideFragment item) {
    host = item;
  }

  /**
   * @see Runnable#run()
   */
  @Override
  public void run() {
    ViewUtils.setVisibility(host.waitingGpsView, View.VISIBLE);
    host.mapView.requestRender();
  }
}
