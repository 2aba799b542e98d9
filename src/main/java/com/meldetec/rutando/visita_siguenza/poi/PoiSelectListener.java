/*
 * Handles a POI picked in the list. A pick made while wasNearMeEnabled is unset stores the POI id
 * and the current gpsOptionId in gpsOptionArgs, then fires the hide-list click handler.
 */
package com.meldetec.rutando.visita_siguenza.poi;

import android.os.Bundle;

import com.meldetec.rutando.jg.content2.Poi;

class PoiSelectListener implements PoiListAdapter.OnPoiSelectedListener {

    final POIListFragment owner;

    PoiSelectListener(POIListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onPoiSelected(PoiListAdapter list, Poi poi) {

        if (poi != null && !this.owner.wasNearMeEnabled) {
            // Setting the flag first turns further picks into no-ops until something clears it.
            this.owner.wasNearMeEnabled = true;

            this.owner.gpsOptionArgs = new Bundle();
            this.owner.gpsOptionArgs.putString("poiId", poi.getId());
            this.owner.gpsOptionArgs.putInt("gpsOptionId", this.owner.gpsOptionId);
            this.owner.hidePoiListListener.onClick(null);
        }
    }
}
