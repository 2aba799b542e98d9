/*
 * Keeps the fragment's combo boxes mutually exclusive: when one changes, every other combo is
 * reset, and the chosen value becomes the adapter's group query.
 */
package com.meldetec.rutando.visita_siguenza.poi;

import com.meldetec.rutando.intro.JGView_00.ComboSelectionListener;
import com.meldetec.rutando.intro.JGView_00.JGComboView;

class ComboChangeListener implements ComboSelectionListener {

    final POIListFragment owner;

    ComboChangeListener(POIListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onComboValueChanged(JGComboView combo, String selection) {

        for (JGComboView comboView : this.owner.comboViews) {

            if (comboView != combo) {
                comboView.resetSelection();
            }
        }

        // setQuery re-filters only when the value differs from the pending one, ignoring case.
        if (this.owner.adapter != null) {
            this.owner.adapter.setQuery(selection);
        }
    }
}
