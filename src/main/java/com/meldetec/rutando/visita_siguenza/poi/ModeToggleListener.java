/*
 * Click handler that toggles gpsOptionId between 0 and the fragment's displayMode, then refreshes
 * the fragment through updateNearMe.
 */
package com.meldetec.rutando.visita_siguenza.poi;

import android.view.View;

class ModeToggleListener implements View.OnClickListener {

    final POIListFragment owner;

    ModeToggleListener(POIListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {

        this.owner.gpsOptionId = (this.owner.gpsOptionId == 0) ? this.owner.displayMode : 0;
        this.owner.updateNearMe();

    }
}
