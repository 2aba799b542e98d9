/*
 * Closes the AR item list when the reset button is clicked, then logs event 51.
 */
package com.meldetec.rutando.jg.ar;

import android.view.View;

import com.meldetec.rutando.intro.JGUtilManager.LogManager;

class ResetClickListener implements View.OnClickListener {
    final ArScreen owner;

    ResetClickListener(ArScreen owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.hideItemList();
        LogManager.log(51);
    }
}
