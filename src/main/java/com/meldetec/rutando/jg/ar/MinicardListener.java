/*
 * Turns minicard actions into AR actions: a card tap calls focusItem with null, a POI pick opens
 * it through openPoi and logs it, and an id pick focuses the matching marker.
 */
package com.meldetec.rutando.jg.ar;

import com.meldetec.library.extensions.augmented.ARItem;
import com.meldetec.rutando.intro.JGUtilManager.LogManager;
import com.meldetec.rutando.intro.JGView_00.PoiMinicardListenerAdapter;
import com.meldetec.rutando.intro.JGView_00.PoiMinicardView;
import com.meldetec.rutando.jg.content2.Poi;

class MinicardListener extends PoiMinicardListenerAdapter {
    final ArScreen owner;

    MinicardListener(ArScreen owner) {
        this.owner = owner;
    }

    @Override
    public void onCardClick(PoiMinicardView card) {
        if (owner.arView != null) {
            owner.arView.focusItem((ARItem) null);
        }
    }

    @Override
    public void onPoiSelect(PoiMinicardView view, Poi poi) {
        owner.openPoi(poi);
        // A null POI is logged with an empty string.
        LogManager.logWithData(34, poi != null ? poi.getFicha() : "");
    }

    @Override
    public void onPoiIdSelect(PoiMinicardView view, String id) {
        if (owner.arView != null) {
            // Position in the adapter's sorted list; -1 means no item carries that id, so nothing
            // is focused.
            int j = owner.poiAdapter.indexOfId(id);
            if (j >= 0) {
                owner.arView.focusItem((ARItem) owner.poiAdapter.getItem(j));
            }
        }
    }
}
