package com.meldetec.library.extensions.geometry;

/**
 * A 256-pixel Web Mercator tile: column x, row y (southwards) at a zoom level.
 */
public class TileKey {
    public int x, y, zoom;

    public TileKey(int x, int y, int zoom) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
    }

    public TileKey(TileKey key) {
        this(key.x, key.y, key.zoom);
    }

    /**
     * The same tile expressed at another zoom: the top-left descendant of a deeper zoom, or the
     * ancestor of a coarser one.
     */
    public TileKey(TileKey key, int zoom) {
        int d = zoom - key.zoom;
        this.x = d >= 0 ? key.x << d : key.x >> -d;
        this.y = d >= 0 ? key.y << d : key.y >> -d;
        this.zoom = zoom;
    }

    /**
     * One 64-bit key from zoom, y and x (8, 28 and 28 bits), the tiles table's primary key.
     */
    public static long of(int x, int y, int zoom) {
        return ((long) zoom << 56) | ((long) y << 28) | (long) x;
    }

    public long getKey() {
        return of(x, y, zoom);
    }

    public long toCacheKey() {
        return getKey();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TileKey && ((TileKey) other).x == x && ((TileKey) other).y == y && ((TileKey) other).zoom == zoom;
    }

    @Override
    public int hashCode() {
        long key = getKey();
        return (int) (key ^ (key >>> 32));
    }
}
