/*
 * Draws an ordered list of route renderers with blending on. All of them share one texture cache
 * and a path renderer sized from that cache. Items are kept in z-order. Each draw passes an
 * invalidate flag that is true when the overlay was re-attached or the rounded zoom changed.
 */
package com.meldetec.library.extensions.map.tile;

import com.meldetec.library.extensions.geometry.Point;
import com.meldetec.library.extensions.map.MapRenderer;
import com.meldetec.library.extensions.map.items.MapItem;
import com.meldetec.library.extensions.map.render.PathRenderer;
import com.meldetec.library.extensions.map.render.RouteRenderer;
import com.meldetec.library.extensions.map.render.TextureCache;

import java.util.ArrayList;

/**
 * A facade for drawing routes.
 */

public class OverlayGroup extends Overlay {

    private ArrayList<RouteRenderer> items;
    private TextureCache layer;
    private PathRenderer grid;
    /**
     * Holds the rounded scale from the last draw. The value -1 forces invalidation on the first
     * draw after setLayer.
     */
    private int lastZoom;

    public OverlayGroup(TextureCache layer) {
        items = new ArrayList<>();
        setLayer(layer);
    }

    private void setLayer(TextureCache layer) {
        // A null layer is replaced by a new TextureCache.
        this.layer = layer != null ? layer : new TextureCache();
        lastZoom = -1;
        grid = new PathRenderer(this.layer.getMaxSize2());
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public MapItem findItem(Point point, MapRenderer renderer) {
        return null;
    }


    public void addItem(RouteRenderer renderer) {
        insertItem(renderer, items.size());
    }

    /**
     * @param renderer the RouteRenderer to add
     * @param zOrder   The Z-Order. Lower values draws before, so it will be drawn below
     */
    public synchronized void insertItem(RouteRenderer renderer, int zOrder) {

        // Duplicates are ignored, and the index is clamped to 0..size. For example, zOrder 10 on a
        // 3-item list inserts at 3, the end.
        if (!items.contains(renderer)) {
            if (zOrder < 0) zOrder = 0;
            else if (zOrder > items.size()) zOrder = items.size();
            items.add(zOrder, renderer);
        }
    }

    @Override
    public void setPaused(boolean paused) {
        // Pausing passes the flag straight to the cache's clear.
        layer.clear(paused);
    }

    @Override
    public synchronized boolean draw(final int statusBarHeight) {
        // A ready overlay, or one with no renderer, draws nothing but still returns true.
        if (isReady() || mapView == null) return true;

        boolean invalidate = dirty;
        // A scale of 12.4 rounds to 12 and 12.6 rounds to 13. Crossing that boundary redraws every
        // route with invalidate true.
        int currentZoom = (int) Math.round(mapView.getScale());
        if (lastZoom != currentZoom) {
            lastZoom = currentZoom;
            invalidate = true;
        }

        mapView.setBlending(true);
        for (RouteRenderer item : items) {
            item.draw(mapView, layer, grid, lastZoom, invalidate);
        }

        // Blending is set back to off once all routes are drawn.
        mapView.setBlending(false);

        // The dirty flag is consumed by this draw, so the next draw invalidates only on a zoom
        // change.
        if (dirty) {
            dirty = false;
        }
        return true;
    }
}
