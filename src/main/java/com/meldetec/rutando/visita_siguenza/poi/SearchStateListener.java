/*
 * Bridges gesture controller callbacks to the list: mode changes switch the adapter's distance
 * filtering on or off and hide locatingView while active, and position updates go to the adapter,
 * which uses them only while filtering.
 */
package com.meldetec.rutando.visita_siguenza.poi;

import android.view.View;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.geometry.LatLng;
import com.meldetec.rutando.intro.JGUtilManager.GestureController;
import com.meldetec.rutando.intro.JGUtilManager.GestureListener;

class SearchStateListener extends GestureListener {

    final POIListFragment owner;

    SearchStateListener(POIListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onPositionChanged(GestureController source, LatLng location, float accuracy) {

        if (this.owner.adapter != null) {
            // The adapter ignores this location unless filtering was turned on through
            // onModeChanged.
            this.owner.adapter.setLocation(location);
        }
    }

    @Override
    public void onModeChanged(GestureController source, boolean reasonExternal, boolean active) {

        if (this.owner.adapter != null) {
            this.owner.adapter.setFiltering(active);
        }
        // INVISIBLE rather than GONE keeps the view's space in the layout.
        ViewUtils.setVisibility(this.owner.locatingView, active ? View.INVISIBLE : View.VISIBLE);

    }
}
