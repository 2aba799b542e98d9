/*
 * Waits for a map move to finish. Only when the move succeeded does it pick the given Poi's zoom
 * range on the fragment's map view.
 */
package com.meldetec.rutando.intro.JGView_04;

import com.meldetec.library.extensions.map.JGMapView;
import com.meldetec.rutando.jg.content2.Poi;

class MapReadyListener implements JGMapView.OnMoveFinishedListener {
  final GuideFragment host;
  final Poi poi;

  MapReadyListener(GuideFragment fragment, Poi item) {
    host = fragment;
    poi = item;
  }

  @Override
  public void onFinished(JGMapView sender, boolean result) {
    if (result)
      host.mapView.pick(poi.getZoomRange());
  }
}
