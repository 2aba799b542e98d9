/*
 * Receives coordinates picked in the map reference view and recentres the host's map on them,
 * passing 2 to moveCenter. If the host has no map view, the coordinate is dropped.
 */
package com.meldetec.rutando.intro.JGView_04;

import com.meldetec.library.extensions.geometry.Point;
import com.meldetec.library.extensions.map.JGMapView;
import com.meldetec.rutando.visita_siguenza.SKView_04.MapRef.MapRefFragment;

class MapItemSelectListener implements MapRefFragment.OnCoordinateListener {
    final GuideFragment host;

    MapItemSelectListener(GuideFragment host) {
        this.host = host;
    }

    @Override
    public void onCoordinate(Point coordinate) {
        JGMapView map = host.mapView;
        if (map!=null) map.moveCenter(coordinate, 2);
    }
}
