/*
 * Reacts to search view focus by storing the focus state in hasLocationPermission and showing the
 * hide-keyboard button only while focused; when isLocating is set and focus is lost, it schedules
 * ClearFocusTask 400 ms later.
 */
package com.meldetec.rutando.visita_siguenza.poi;

import android.view.View;

import com.meldetec.library.extensions.ViewUtils;

class SearchFocusListener implements View.OnFocusChangeListener {

    final POIListFragment owner;

    SearchFocusListener(POIListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onFocusChange(View view, boolean focused) {

        this.owner.hasLocationPermission = focused;
        ViewUtils.setVisibility(this.owner.hideKeyboardButton, focused ? View.VISIBLE : View.GONE);

        if (this.owner.isLocating && !this.owner.hasLocationPermission) {
            this.owner.searchView.getHandler().postDelayed(new ClearFocusTask(this), 400);
        }
    }
}
