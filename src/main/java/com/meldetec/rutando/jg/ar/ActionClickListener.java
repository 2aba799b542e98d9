package com.meldetec.rutando.jg.ar;

import android.view.View;

import com.meldetec.rutando.intro.JGUtilManager.LogManager;

/**
 * Esta clase gestiona la pulsación del botón de acción.
 */
class ActionClickListener implements View.OnClickListener {
    final ArScreen owner;

    ActionClickListener(ArScreen owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // Code 50 is logged after openAction returns.
        owner.showItemList();
        LogManager.log(50);
    }
}
