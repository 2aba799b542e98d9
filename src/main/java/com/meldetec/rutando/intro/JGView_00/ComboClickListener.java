/*
 * Forwards any click on its view to the combo's applySelection, passing true then false.
 */
package com.meldetec.rutando.intro.JGView_00;

import android.view.View;

class ComboClickListener implements View.OnClickListener {

    final JGComboView combo;

    ComboClickListener(JGComboView combo){
        this.combo = combo;
    }

    @Override
    public void onClick(View v) {
        combo.applySelection(true, false);
    }
}
