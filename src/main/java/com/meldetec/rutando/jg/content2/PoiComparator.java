/*
 * Orders pois by one of their three group sort keys, chosen by sortKey, through
 * Poi.compareGroupSortKey.
 */
package com.meldetec.rutando.jg.content2;

import java.util.Comparator;

class PoiComparator implements Comparator<Poi> {

    final MapGuide databases;
    final int sortKey;

    PoiComparator(MapGuide database, int key) {
        this.databases = database;
        this.sortKey = key;
    }

    @Override
    public int compare(Poi a, Poi b) {
        return a.compareGroupSortKey(b, sortKey);
    }

}
