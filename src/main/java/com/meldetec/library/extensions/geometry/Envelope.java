package com.meldetec.library.extensions.geometry;

/**
 * A box in fractional tile units at a zoom (see {@link Coordinate}); minY is the northern edge.
 */
public class Envelope {
    public double minX, minY, maxX, maxY;
    public int zoom;

    public Envelope(double minX, double minY, double maxX, double maxY, int zoom) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        this.zoom = zoom;
    }

    /** The same box at another zoom. */
    public Envelope(Envelope e, int zoom) {
        double f = Math.pow(2, zoom - e.zoom);
        this.minX = e.minX * f;
        this.minY = e.minY * f;
        this.maxX = e.maxX * f;
        this.maxY = e.maxY * f;
        this.zoom = zoom;
    }

    /** The box covered by an inclusive tile range. */
    public Envelope(MeshBuilder tiles) {
        this(tiles.minX, tiles.minY, tiles.maxX + 1, tiles.maxY + 1, tiles.zoom);
    }

    public static Envelope create(BoundingBox box, int zoom) {
        Coordinate tl = Coordinate.project(box.minX, box.maxY, zoom);
        Coordinate br = Coordinate.project(box.maxX, box.minY, zoom);
        return new Envelope(tl.x, tl.y, br.x, br.y, zoom);
    }

    /** Moves the box by the given tile units. */
    public void setOffset(double dx, double dy) {
        minX += dx;
        maxX += dx;
        minY += dy;
        maxY += dy;
    }

    public boolean intersects(Envelope other) {
        return minX <= other.maxX && other.minX <= maxX && minY <= other.maxY && other.minY <= maxY;
    }

    public boolean contains(Coordinate c) {
        return c.x >= minX && c.x <= maxX && c.y >= minY && c.y <= maxY;
    }
}
