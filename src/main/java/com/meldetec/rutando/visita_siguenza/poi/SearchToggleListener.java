/*
 * Click handler that sets isLocating only when both hasLocationPermission and wasNearMeEnabled
 * hold, and then hides the keyboard. Otherwise it calls sendGpsOption when hasLocationPermission
 * is false, and does nothing when only wasNearMeEnabled is false.
 */
package com.meldetec.rutando.visita_siguenza.poi;

import android.view.View;

class SearchToggleListener implements View.OnClickListener {

    final POIListFragment owner;

    SearchToggleListener(POIListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {

        boolean skip = !this.owner.hasLocationPermission || this.owner.wasNearMeEnabled;
        this.owner.isLocating = this.owner.hasLocationPermission && this.owner.wasNearMeEnabled;

        if (this.owner.isLocating) {
            this.owner.hideKeyboardListener.onClick(view);

        } else if (skip) {
            this.owner.sendGpsOption();
        }
    }
}
