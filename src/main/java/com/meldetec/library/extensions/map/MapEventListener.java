/*
 * Callbacks for a map view's client: a long-press location, item taps, camera changes, a priority
 * for each item, and an info view for each item.
 */
package com.meldetec.library.extensions.map;

import com.meldetec.library.extensions.geometry.Point;
import com.meldetec.library.extensions.map.items.MapAnimation;
import com.meldetec.library.extensions.map.items.MapItem;

public interface MapEventListener {

    /**
     * GestureListener calls this on a long press, with the pressed point converted to geographic
     * coordinates.
     */
    void onLocationChanged(Point position);

    void onItemTap(JGMapView mapView, MapItem item);

    void onPlaceChanged(JGMapView mapView, MapCameraTracker camera);

    int getItemPriority(JGMapView mapView, MapItem item);

    MapAnimation getInfoView(JGMapView mapView, MapItem item);
}
