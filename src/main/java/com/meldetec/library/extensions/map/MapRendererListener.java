/*
 * Callbacks a renderer uses toward its host, covering camera coordinates, scrolling, item picking,
 * enabling and redraw requests.
 */
package com.meldetec.library.extensions.map;

import com.meldetec.library.extensions.map.items.MapItem;

public interface MapRendererListener {
    void setCoords(MapCameraTracker controller);

    MapController getCoords();

    void scroll(float offsetX, float offsetY);

    boolean pick(MapItem item);

    void setEnabled(boolean enabled);

    void requestRedraw(boolean needsRedraw);
}
