/*
 * Stores items at points in a quad tree of tiles. insert converts the point to each node's zoom
 * and sends it into one of four child quadrants until it reaches the requested zoom, creating
 * children on demand; a point within 1e-7 of either midline stays in the current node. query
 * follows the same tree, and size, clear and prune recurse over every child.
 */
package com.meldetec.library.extensions.geometry;

import java.util.ArrayList;

/**
 * Quad tree node holding items together with their points.
 * In simple terms, it is like having a grid of rectangles over the world
 * where each square can be partitioned into 4 different sub rectangles for more detailed queries.
 *
 * Very similar to QuadTreeNode, but storing points instead of envelopes
 **/

public class BoundedQuadTreeNode<T> {

    private TileKey tile;
    private ArrayList<T> items;
    private ArrayList<Coordinate> points;

    private BoundedQuadTreeNode<T> upperLeft;
    private BoundedQuadTreeNode<T> upperRight;
    private BoundedQuadTreeNode<T> lowerLeft;
    private BoundedQuadTreeNode<T> lowerRight;

    /**
     * Constructor
     * @param tile key
     */
    public BoundedQuadTreeNode(TileKey tile) {
        this.tile = tile;
        this.items = null;
        this.points = null;
        upperLeft = upperRight = lowerLeft = lowerRight = null;
    }

    /**
     * Keeps a child only if its subtree holds at least one item, pruning that child's own children
     * first; an absent or empty child becomes null.
     */
    private BoundedQuadTreeNode<T> pruneIfEmpty(BoundedQuadTreeNode<T> node) {
        if (node != null && node.size() > 0) {
            node.prune();
            return node;
        } else return null;
    }

    /**
     * Offsets by x and y from new TileKey(tile, tile.zoom + 1), the same key insert uses for the
     * lower-left child.
     */
    private TileKey childTile(int x, int y) {
        TileKey newKey = new TileKey(tile, tile.zoom + 1);
        newKey.x += x;
        newKey.y += y;
        return newKey;
    }

    private void addPoint(T item, Coordinate xy) {
        if (items == null) {
            items = new ArrayList<T>();
            points = new ArrayList<Coordinate>();
        }
        items.add(item);
        points.add(xy);
    }

    // recursive
    public ArrayList<T> query(Envelope query, ArrayList<T> result) {
        // Built with this node's zoom, as each stored point was in insert, so both sides of
        // contains use the same zoom.
        Envelope qBox = new Envelope(query, tile.zoom);

        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                if (qBox.contains(points.get(i))) {
                    result.add(items.get(i));
                }
            }
        }
        // query reaches into the left half of this tile
        if (qBox.minX - tile.x < 0.5000001) {
            // The thresholds are widened the opposite way to insert, so a child is still searched
            // when the box edge lies in the band around the midline. Lower means smaller y.
            if (lowerLeft != null && (qBox.minY - tile.y < 0.5000001)) {
                lowerLeft.query(qBox, result);
            }
            if (upperLeft != null && (qBox.maxY - tile.y > 0.4999999)) {
                upperLeft.query(qBox, result);
            }
        }
        if (qBox.maxX - tile.x > 0.4999999) {
            if (lowerRight != null && (qBox.minY - tile.y < 0.5000001)) {
                lowerRight.query(qBox, result);
            }
            if (upperRight != null && (qBox.maxY - tile.y > 0.4999999)) {
                upperRight.query(qBox, result);
            }
        }
        return result;
    }

    public void prune() {
        lowerLeft = pruneIfEmpty(lowerLeft);
        lowerRight = pruneIfEmpty(lowerRight);
        upperLeft = pruneIfEmpty(upperLeft);
        upperRight = pruneIfEmpty(upperRight);
    }

    public void insert(T item, Coordinate xy, int zoom) {
        Coordinate c;

        c = new Coordinate(xy, tile.zoom);
        // zoom is the depth where descent stops; there the point is stored wherever it falls in
        // the tile.
        if (zoom == tile.zoom) {
            addPoint(item, c);
        } else {
            // Offsets are in tile units with the midline at 0.5. For an x offset of 0.3 and a y
            // offset of 0.8 the point goes to upperLeft, while an x offset of 0.5 matches neither
            // side and the point stays here.
            if (c.x - tile.x < 0.4999999) {
                if (c.y - tile.y < 0.4999999) {
                    if (null == lowerLeft) {
                        lowerLeft = new BoundedQuadTreeNode<T>(new TileKey(tile, tile.zoom + 1));
                    }
                    lowerLeft.insert(item, c, zoom);
                    return;
                }
                if (c.y - tile.y > 0.5000001) {
                    if (null == upperLeft) {
                        upperLeft = new BoundedQuadTreeNode<T>(new TileKey(childTile(0,1)));
                    }
                    upperLeft.insert(item, c, zoom);
                    return;
                }
            }
            if (c.x - tile.x > 0.5000001) {
                if (c.y - tile.y < 0.4999999) {
                    if (lowerRight == null) {
                        lowerRight = new BoundedQuadTreeNode<T>(new TileKey(childTile(1,0)));
                    }
                    lowerRight.insert(item, c, zoom);
                    return;
                }
                if (c.y - tile.y > 0.5000001) {
                   if (null == upperRight) {
                        upperRight = new BoundedQuadTreeNode<T>(new TileKey(childTile(1,1)));
                    }
                    upperRight.insert(item, c, zoom);
                    return;
                }
            }
            // the point lies on a split line, so it stays in this node
            addPoint(item, c);
        }
    }

    /**
     * Empties the lists at every level but keeps the child nodes; a later prune removes them,
     * since each then has size 0.
     */
    public void clear() {
        if (items != null) {
            items.clear();
            points.clear();
        }
        if (lowerLeft != null) lowerLeft.clear();
        if (lowerRight != null) lowerRight.clear();
        if (upperLeft != null) upperLeft.clear();
        if (upperRight != null) upperRight.clear();
    }

    /**
     * Walks the whole subtree on each call.
     */
    public int size() {
        int size;

        size = items != null ? items.size() : 0;
        size += lowerLeft != null ? lowerLeft.size() : 0;
        size += lowerRight != null ? lowerRight.size() : 0;
        size += upperLeft != null ? upperLeft.size() : 0;
        size += upperRight != null ? upperRight.size() : 0;
        return size;
    }
}
