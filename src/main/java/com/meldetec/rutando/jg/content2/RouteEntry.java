/*
 * Keeps one route's reference bounding box, route id and reference map image, read from a cursor
 * row. getMapDrawable calls retainLevel(2) on the image only when loadFromCache returns false,
 * reads the drawable, then always calls release(2); a missing image yields null.
 */
package com.meldetec.rutando.jg.content2;

import android.graphics.drawable.BitmapDrawable;

import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.geometry.BoundingBox;
import com.meldetec.rutando.jg.resource.CachedResource;
import com.meldetec.rutando.jg.resource.ImageResource;

public class RouteEntry {
    private BoundingBox bounds;
    private int routeId;
    private ImageResource mapImage;

    /**
     * Bounds come from the _ref corner columns; mapa_ref_res is the image id looked up at mapZoom.
     */
    public RouteEntry(CursorReader crs, int mapZoom) {
        bounds = new BoundingBox(crs.getDouble("xmin_ref"), crs.getDouble("ymin_ref"),
                crs.getDouble("xmax_ref"), crs.getDouble("ymax_ref"));
        routeId = crs.getInt("routeId");
        mapImage = (ImageResource) CachedResource.getById(crs.getLong("mapa_ref_res"), mapZoom, 0, true);
    }

    private void unloadMap() {
        if (mapImage != null)
            mapImage.release(2);
    }

    private void loadMap() {
        if (mapImage != null && !mapImage.loadFromCache())
            mapImage.retainLevel(2);
    }

    public BoundingBox getBounds() {
        return bounds;
    }

    public BitmapDrawable getMapDrawable() {
        loadMap();
        BitmapDrawable result = null;
        if (mapImage != null)
            result = mapImage.getBitmapDrawable();
        unloadMap();
        return result;
    }
}
