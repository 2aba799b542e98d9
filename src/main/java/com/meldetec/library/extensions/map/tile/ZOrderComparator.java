/*
 * Comparator used to sort map layers by their max level.
 */
package com.meldetec.library.extensions.map.tile;

import com.meldetec.library.extensions.map.MapLayer;

import java.util.Comparator;

/**
 * Orders layers by max level, highest first.
 */

class ZOrderComparator implements Comparator<MapLayer> {

    final TileMapLayer layer;

    ZOrderComparator(TileMapLayer layer) {
        this.layer = layer;
    }

    @Override
    public int compare(MapLayer left, MapLayer right) {
        // Subtracting left from right gives a negative result when left's max level is higher. For
        // example, 18 against 12 yields -6, so the level-18 layer comes first.
        return right.getMaxLevel() - left.getMaxLevel();
    }
}
