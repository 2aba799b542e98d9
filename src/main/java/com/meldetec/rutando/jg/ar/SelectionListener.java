/*
 * Focuses the AR view on the item tapped in the POI list and logs that POI's id.
 */
package com.meldetec.rutando.jg.ar;

import com.meldetec.library.extensions.augmented.ARItem;
import com.meldetec.rutando.intro.JGUtilManager.LogManager;
import com.meldetec.rutando.jg.content2.Poi;

class SelectionListener implements PoiAdapter.PoiSelectListener {
    final ArScreen owner;

    SelectionListener(ArScreen owner) {
        this.owner = owner;
    }

    @Override
    public void onPoiClick(PoiAdapter adapter, ARItem selectedItem) {
        // Without an AR view the click is ignored and nothing is logged; an untagged item logs an
        // empty string.
        if (owner.arView != null) {
            owner.arView.focusItem(selectedItem);
            Poi poi = (Poi) selectedItem.getTag();
            LogManager.logWithData(76, poi != null ? poi.getId() : "");
        }
    }
}
