/*
 * Base for layers drawn by a MapRenderer. It holds visibility, a readiness flag and a dirty flag
 * that is set when the renderer changes.
 */
package com.meldetec.library.extensions.map.tile;

import com.meldetec.library.extensions.geometry.Point;
import com.meldetec.library.extensions.map.MapRenderer;
import com.meldetec.library.extensions.map.items.MapItem;

public abstract class Overlay {

    protected MapRenderer mapView;
    protected boolean visible, ready;
    protected boolean dirty;

    public abstract int getType();

    public abstract boolean draw(int statusBarHeight);

    public abstract void setPaused(boolean paused);

    public abstract MapItem findItem(Point point, MapRenderer renderer);

    /**
     * Attaching a different renderer marks the overlay dirty. It then pauses the overlay with true
     * if a renderer was already attached, or false on the first attach. Passing the same renderer
     * again clears dirty.
     */
    public final synchronized void setMapView(MapRenderer renderer) {
        dirty = this.mapView != renderer;
        if (dirty) {
            setPaused(this.mapView != null);
            this.mapView = renderer;
        }
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isVisible() {
        return visible;
    }
}
