package com.meldetec.library.extensions.map.items;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.ViewGroup;

import com.meldetec.library.extensions.geometry.Point;

/**
 * An Android view shown over the map for a selected item (info bubble), kept at a geo point.
 */
public interface MapAnimation {
    void setAnimated(boolean animated);

    void removeFrom(ViewGroup group);

    /** Adds the view to the group at the given child index; runs action once it is laid out. */
    void addTo(ViewGroup group, int zOrder, Runnable action);

    /** Places the view's anchor at the given pixel position. */
    void positionAt(PointF position);

    /** The view's pixel bounds with its anchor at the given position. */
    RectF getBoundsAt(PointF position);

    Point getGeoCenter();
}
