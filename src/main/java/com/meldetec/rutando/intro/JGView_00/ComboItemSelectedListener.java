/*
 * Turns a spinner selection into a field id for the combo's listener, then updates the combo's
 * selection. Nothing happens when the combo has no listener.
 */
package com.meldetec.rutando.intro.JGView_00;

import android.view.View;
import android.widget.AdapterView;

class ComboItemSelectedListener implements android.widget.AdapterView.OnItemSelectedListener {

    final JGComboView combo;

    ComboItemSelectedListener(JGComboView combo){
        this.combo = combo;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if(combo.listener != null){
            // Id 0 gives an empty field id. Any other id is appended to the item name, so the name
            // "size" with id 3 gives "size3".
            combo.listener.onComboValueChanged(combo, (id == 0) ?
                    "" :
                    combo.item.getName() + Long.toString(id));
            combo.updateSelection(id);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
