/*
 * Stores items with their envelopes in a quad tree of tiles. insert converts the box to each
 * node's zoom and sends it down to the one child quadrant that wholly holds it, until the
 * requested zoom is reached. A box crossing either midline stays in that node. query collects
 * items whose stored boxes intersect the query and descends only into quadrants the query reaches.
 */
package com.meldetec.library.extensions.geometry;

import java.util.ArrayList;

/**
 * Quad tree node holding items together with their envelopes.
 * In simple terms, it is like having a grid of rectangles over the world
 * where each square can be partitioned into 4 different sub rectangles for more detailed queries.
 **/

public class QuadTreeNode<T> {

    private TileKey tile;
    private ArrayList<T> items;
    private ArrayList<Envelope> itemBoxes;

    private QuadTreeNode<T> upperLeft;
    private QuadTreeNode<T> upperRight;
    private QuadTreeNode<T> lowerLeft;
    private QuadTreeNode<T> lowerRight;

    public QuadTreeNode(TileKey tile) {
        this.tile = tile;
        this.items = null;
        this.itemBoxes = null;
        upperLeft = upperRight = lowerLeft = lowerRight = null;
    }

    /**
     * The lower-left child is built directly from new TileKey(tile, tile.zoom + 1) with no offset.
     */
    private TileKey childTile(int x, int y) {
        TileKey newKey = new TileKey(tile, tile.zoom + 1);
        newKey.x += x;
        newKey.y += y;
        return newKey;
    }

    private void addItem(T item, Envelope itemBox) {
        if (items == null) {
            items = new ArrayList<T>();
            itemBoxes = new ArrayList<Envelope>();
        }
        items.add(item);
        itemBoxes.add(itemBox);
    }

    // recursive
    public ArrayList<T> query(Envelope query, ArrayList<T> result) {
        Envelope qBox = new Envelope(query, tile.zoom);

        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                // Stored boxes were converted at this zoom in insert, so they and qBox share one
                // zoom.
                if (qBox.intersects(itemBoxes.get(i))) {
                    result.add(items.get(i));
                }
            }
        }
        // query reaches into the left half of this tile
        if (qBox.minX - tile.x < 0.5) {
            // Lower children cover smaller y, so they are searched when minY is below the midline,
            // and upper ones when maxY is above it.
            if (lowerLeft != null && (qBox.minY - tile.y < 0.5)) {
                lowerLeft.query(qBox, result);
            }
            if (upperLeft != null && (qBox.maxY - tile.y > 0.5)) {
                upperLeft.query(qBox, result);
            }
        }
        if (qBox.maxX - tile.x > 0.5) {
            if (lowerRight != null && (qBox.minY - tile.y < 0.5)) {
                lowerRight.query(qBox, result);
            }
            if (upperRight != null && (qBox.maxY - tile.y > 0.5)) {
                upperRight.query(qBox, result);
            }
        }
        return result;
    }

    public void insert(T item, Envelope itemBox, int tileScale) {
        Envelope thisTileBox;

        thisTileBox = new Envelope(itemBox, tile.zoom);
        // tileScale is the zoom where descent stops; there a box is stored even if it would fit a
        // child.
        if (tileScale == tile.zoom) {
            addItem(item, thisTileBox);
        } else {
            // Left uses maxX and right uses minX, so the box must lie wholly on one side. A box
            // spanning x 0.1 to 0.4 and y 0.6 to 0.9 goes to upperLeft. With x from 0.4 to 0.6 it
            // stays here.
            if (thisTileBox.maxX   - tile.x < 0.5) {
                if (thisTileBox.maxY - tile.y < 0.5) {
                    if (null == lowerLeft) {
                        lowerLeft = new QuadTreeNode<T>(new TileKey(tile, tile.zoom + 1));
                    }
                    lowerLeft.insert(item, thisTileBox, tileScale);
                    return;
                }
                if (thisTileBox.minY - tile.y > 0.5) {
                    if (null == upperLeft) {
                        upperLeft = new QuadTreeNode<T>(new TileKey(childTile(0,1)));
                    }
                    upperLeft.insert(item, thisTileBox, tileScale);
                    return;
                }
            } else if (thisTileBox.minX - tile.x > 0.5) {
                if (thisTileBox.maxY - tile.y < 0.5) {
                    if (lowerRight == null) {
                        lowerRight = new QuadTreeNode<T>(new TileKey(childTile(1,0)));
                    }
                    lowerRight.insert(item, thisTileBox, tileScale);
                    return;
                }
                if (thisTileBox.minY - tile.y > 0.5) {
                   if (null == upperRight) {
                        upperRight = new QuadTreeNode<T>(new TileKey(childTile(1,1)));
                    }
                    upperRight.insert(item, thisTileBox, tileScale);
                    return;
                }
            }
            // the box does not fit in a single child, so it stays in this node
            addItem(item, thisTileBox);
        }
    }

}
