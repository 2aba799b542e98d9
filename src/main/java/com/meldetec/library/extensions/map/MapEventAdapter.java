/*
 * A partial MapEventListener base whose getInfoView returns null, leaving the other four callbacks
 * to subclasses.
 */
package com.meldetec.library.extensions.map;

import com.meldetec.library.extensions.map.items.MapAnimation;
import com.meldetec.library.extensions.map.items.MapItem;

public abstract class MapEventAdapter implements MapEventListener {

    @Override
    public MapAnimation getInfoView(JGMapView mapView, MapItem item) {
        return null;
    }
}
