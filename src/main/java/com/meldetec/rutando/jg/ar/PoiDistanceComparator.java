/*
 * Orders list items: text-flagged items come first, and among themselves they follow the reverse
 * of ARItem's natural order.
 */
package com.meldetec.rutando.jg.ar;

import java.util.Comparator;

import com.meldetec.library.extensions.augmented.ARItem;
import com.meldetec.rutando.jg.content2.Poi;

class PoiDistanceComparator implements Comparator<ARItem> {
    final PoiAdapter adapter;

    PoiDistanceComparator(PoiAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int compare(ARItem poi1, ARItem poi2) {
        if (poi1.hasTextFlag() && poi2.hasTextFlag()) {
            return -poi1.compareTo(poi2);
        } else if (poi1.hasTextFlag()) {
            return -1;
        } else if (poi2.hasTextFlag()) {
            return 1;
        } else if (poi2.getTag() == null || poi1.getTag() == null) {
            return 0;
        } else {
            return ((Poi) poi1.getTag()).getDescription().compareTo(((Poi) poi2.getTag()).getDescription());
        }
    }
}
