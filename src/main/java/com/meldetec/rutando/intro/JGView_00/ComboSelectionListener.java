/*
 * Callback that receives the combo and the field id of its new value.
 */
package com.meldetec.rutando.intro.JGView_00;

public interface ComboSelectionListener {
    void onComboValueChanged(JGComboView combo, String fieldId);
}
