/*
 * Passes a tapped list row's item to the adapter's click listener, if one is registered.
 */
package com.meldetec.rutando.jg.ar;

import android.view.View;

import com.meldetec.rutando.visita_siguenza.pano.PanoItemView;

class PoiClickListener implements View.OnClickListener {
    final PoiAdapter adapter;

    PoiClickListener(PoiAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        // Rows are treated as PanoItemView built by PoiAdapter.
        if (v != null) {
            if (adapter.clickListener != null) {
                adapter.clickListener.onPoiClick(adapter, ((PanoItemView) v).getItem());
            }
        }
    }
}
