/*
 * Flips ArScreen's audio setting on each click.
 */
package com.meldetec.rutando.jg.ar;

import android.view.View;

import com.meldetec.rutando.intro.JGUtilManager.LogManager;

class ToggleClickListener implements View.OnClickListener {
    final ArScreen owner;

    ToggleClickListener(ArScreen owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.setAudioEnabled(!owner.audioEnabled);
        // Reads the new value: 30 is logged after enabling, 31 after disabling.
        LogManager.log(owner.audioEnabled ? 30 : 31);
    }

}
