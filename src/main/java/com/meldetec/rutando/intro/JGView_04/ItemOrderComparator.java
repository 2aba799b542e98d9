package com.meldetec.rutando.intro.JGView_04;

import com.meldetec.rutando.jg.content2.Poi;

import java.util.Comparator;

/**
 * Orders POIs by the group sort key for sortField; a nonzero group style result overrides that
 * order.
 */
class ItemOrderComparator implements Comparator<Poi> {
    final GuideFragment owner;
    final int sortField;
    ItemOrderComparator(GuideFragment g, int sortField) {
        this.owner = g;
        this.sortField = sortField;
    }

    // Equal sort keys fall back to the description; otherwise the group style decides when it differs
    @Override
    public int compare(Poi e1, Poi e2) {
        int order = e1.compareGroupSortKey(e2,sortField);
        // String.compareTo is case-sensitive, so ties sort by character code; a null description
        // on e1 throws.
        if (order==0) return e1.getDescription().compareTo(e2.getDescription());

        int group = e1.compareGroupStyle(e2,sortField);

        return group==0?order:group;
    }
}
