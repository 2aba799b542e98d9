/*
 * Bridges MapRefView coordinate events to the fragment. It reads the fragment's listener at each
 * event, so a listener set after binding still receives points, and events are dropped while none
 * is set.
 */
package com.meldetec.rutando.visita_siguenza.SKView_04.MapRef;

import com.meldetec.library.extensions.geometry.Point;

/**
 * Reenvia las coordenadas de MapRefView al listener del fragment
 */

class MapRefListenerAdapter implements MapRefView.OnCoordinateListener {

    final MapRefFragment fragment;

    MapRefListenerAdapter(MapRefFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCoordinate(Point p) {
        if (fragment.coordinateListener != null)
            fragment.coordinateListener.onCoordinate(p);
    }
}
