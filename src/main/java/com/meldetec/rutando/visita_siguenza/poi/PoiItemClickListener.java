/*
 * Passes a POI row tap to the list's selection listener, together with the Poi held by that row.
 */
package com.meldetec.rutando.visita_siguenza.poi;

import android.view.View;

class PoiItemClickListener implements View.OnClickListener {
    final PoiListAdapter list;

    PoiItemClickListener(PoiListAdapter list) {
        this.list = list;
    }

    @Override
    public void onClick(View view) {
        if (view!=null) {
            if (list.selectionListener != null) {

                // The clicked view must implement PoiListAdapter.PoiItem, or this cast throws.
                list.selectionListener.onPoiSelected(list, ((PoiListAdapter.PoiItem) view).getItem());
            }
        }
    }
};
