package com.meldetec.library.extensions.map.items;

import com.meldetec.library.extensions.map.MapCameraTracker;

/**
 * Told of every camera change by a listening item.
 */
public interface ItemListener {
    void onPlaceChanged(MapItem item, MapCameraTracker camera);
}
