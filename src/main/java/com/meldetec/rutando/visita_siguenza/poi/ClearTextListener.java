/*
 * Click handler that takes focus away from the fragment's search view, and does nothing while that
 * view is not yet set.
 */
package com.meldetec.rutando.visita_siguenza.poi;

import android.view.View;

class ClearTextListener implements View.OnClickListener {

    final POIListFragment owner;

    ClearTextListener(POIListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {

        if (this.owner.searchView != null) {
            this.owner.searchView.clearFocus();

        }
    }
}
