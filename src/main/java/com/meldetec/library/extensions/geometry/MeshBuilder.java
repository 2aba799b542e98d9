/*
 * Holds an inclusive, mutable range of tile columns and rows at one zoom. Ranges are built from a
 * fractional-tile Envelope, from Mercator bounds via Envelope.create, or from corner coordinates.
 * They can be rescaled to another zoom, intersected, and tested for overlap and containment.
 * copyFrom and build overwrite all five fields in place.
 */
package com.meldetec.library.extensions.geometry;

/**
 * An inclusive range of tiles, minX..maxX by minY..maxY, at one zoom.
 */
public class MeshBuilder {
    public int minX, minY, maxX, maxY, zoom;

    public MeshBuilder() {
    }

    public MeshBuilder(int minX, int minY, int maxX, int maxY, int zoom) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        this.zoom = zoom;
    }

    /** The tiles touched by the box. */
    public MeshBuilder(Envelope e) {
        // The box's maximum edges are exclusive, so ceil minus one keeps a box that ends exactly
        // on a tile edge out of the next tile. For example, minX 2.3 and maxX 5.0 give columns
        // 2..4, while maxX 5.2 gives 2..5.
        this((int) Math.floor(e.minX), (int) Math.floor(e.minY), (int) Math.ceil(e.maxX) - 1, (int) Math.ceil(e.maxY) - 1, e.zoom);
    }

    /** The same area at another zoom. */
    public MeshBuilder(MeshBuilder m, int zoom) {
        // d is positive when moving to a finer zoom.
        int d = zoom - m.zoom;
        if (d >= 0) {
            // Going finer, each tile becomes 2^d children, so the last column is the one before
            // the children of maxX+1. For example, columns 1..2 from zoom 3 to zoom 5 (d=2) become
            // 4..11.
            minX = m.minX << d;
            minY = m.minY << d;
            maxX = ((m.maxX + 1) << d) - 1;
            maxY = ((m.maxY + 1) << d) - 1;
        } else {
            // Going coarser, the arithmetic shift takes the ancestor of each end, so 4..11 back at
            // zoom 3 becomes 1..2.
            minX = m.minX >> -d;
            minY = m.minY >> -d;
            maxX = m.maxX >> -d;
            maxY = m.maxY >> -d;
        }
        this.zoom = zoom;
    }

    public static MeshBuilder fromBounds(double xmin, double ymin, double xmax, double ymax, int zoom) {
        return new MeshBuilder(Envelope.create(new BoundingBox(xmin, ymin, xmax, ymax), zoom));
    }

    /** The common tiles of two ranges of one zoom; empty (zero width or height) when apart. */
    public static MeshBuilder intersect(MeshBuilder a, MeshBuilder b) {
        // The result takes a's zoom. For ranges that are apart, min ends up above max, and
        // getWidth or getHeight clamp that to zero.
        return new MeshBuilder(Math.max(a.minX, b.minX), Math.max(a.minY, b.minY),
                Math.min(a.maxX, b.maxX), Math.min(a.maxY, b.maxY), a.zoom);
    }

    public MeshBuilder intersection(MeshBuilder other) {
        return intersect(this, other);
    }

    public boolean intersects(MeshBuilder other) {
        return minX <= other.maxX && other.minX <= maxX && minY <= other.maxY && other.minY <= maxY;
    }

    public boolean contains(TileKey key) {
        // A key at any other zoom is never contained, even when it lies over the same area.
        return key.zoom == zoom && key.x >= minX && key.x <= maxX && key.y >= minY && key.y <= maxY;
    }

    public boolean contains(MeshBuilder other) {
        return other.zoom == zoom && other.minX >= minX && other.maxX <= maxX && other.minY >= minY && other.maxY <= maxY;
    }

    public int getWidth() {
        // Inclusive width, clamped so an inverted range counts as zero tiles.
        return Math.max(0, maxX - minX + 1);
    }

    public int getHeight() {
        return Math.max(0, maxY - minY + 1);
    }

    public int getTileCount() {
        return getWidth() * getHeight();
    }

    /** The tiles holding the corners given in fractional tile units. */
    public void setFromCoordinates(double left, double top, double right, double bottom, int zoom) {
        // All four corners are floored, unlike the Envelope constructor. A right edge of exactly
        // 5.0 therefore includes column 5.
        minX = (int) Math.floor(left);
        minY = (int) Math.floor(top);
        maxX = (int) Math.floor(right);
        maxY = (int) Math.floor(bottom);
        this.zoom = zoom;
    }

    /** The tiles touched by a Mercator box. */
    public void build(BoundingBox box, int zoom) {
        copyFrom(new MeshBuilder(Envelope.create(box, zoom)));
    }

    public void copyFrom(MeshBuilder other) {
        minX = other.minX;
        minY = other.minY;
        maxX = other.maxX;
        maxY = other.maxY;
        zoom = other.zoom;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MeshBuilder)) return false;
        MeshBuilder m = (MeshBuilder) o;
        return m.minX == minX && m.minY == minY && m.maxX == maxX && m.maxY == maxY && m.zoom == zoom;
    }

    @Override
    public int hashCode() {
        return ((minX * 31 + minY) * 31 + maxX) * 31 + maxY + zoom;
    }
}
