package com.meldetec.rutando.intro.JGView_04;

import com.meldetec.library.extensions.map.MapCameraTracker;
import com.meldetec.library.extensions.map.items.ItemListener;
import com.meldetec.library.extensions.map.items.MapItem;

/**
 * Keeps the item at the centre of the camera as the camera moves. camera.getCamera() must not be
 * null here.
 */
class MapTapListener implements ItemListener {
  final GuideFragment host;

  /**
   * Constructor
   * @param item GuideFragment
   */
  MapTapListener(GuideFragment item) {
    host = item;
  }

  /**
   * Sitúa el elemento en el centro de la cámara
   * @param item MapItem
   * @param camera MapCameraTracker
   */
  @Override
  public void onPlaceChanged(MapItem item, MapCameraTracker camera) {
    item.setPosition(camera.getCamera().getCenter());
  }
}
