package com.meldetec.library.extensions.geometry;

/**
 * A position in fractional tile units at a zoom: x eastwards, y southwards from the world's
 * top-left corner.
 */
public class Coordinate {
    private static final double HALF_WORLD = 20037508.342789244;

    public double x, y;
    public int zoom;

    public Coordinate(double x, double y, int zoom) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
    }

    /** The same position at another zoom. */
    public Coordinate(Coordinate c, int zoom) {
        double f = Math.pow(2, zoom - c.zoom);
        this.x = c.x * f;
        this.y = c.y * f;
        this.zoom = zoom;
    }

    public static Coordinate project(double mx, double my, int zoom) {
        double r = Projection.RESOLUTIONS[zoom];
        return new Coordinate((mx + HALF_WORLD) * r, (HALF_WORLD - my) * r, zoom);
    }

    public static Coordinate of(Point p, int zoom) {
        return project(p.x, p.y, zoom);
    }
}
