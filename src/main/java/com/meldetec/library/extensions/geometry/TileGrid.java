package com.meldetec.library.extensions.geometry;

/**
 * Tile grid used to index a route: the global Web Mercator grid, whose root tile (0,0) at zoom
 * 0 holds the whole world.
 */
public class TileGrid {
    private static final double HALF_WORLD = 20037508.342789244;

    public TileGrid(BoundingBox extent) {
    }

    public int getMaxZoom() {
        return 0;
    }

    public Envelope toEnvelope(BoundingBox box, int zoom) {
        return Envelope.create(box, zoom);
    }

    /** Inverse of {@link #toEnvelope}. */
    public BoundingBox toBounds(Envelope e, BoundingBox out) {
        double r = Projection.RESOLUTIONS[e.zoom];
        out.minX = e.minX / r - HALF_WORLD;
        out.maxX = e.maxX / r - HALF_WORLD;
        out.maxY = HALF_WORLD - e.minY / r;
        out.minY = HALF_WORLD - e.maxY / r;
        return out;
    }
}
