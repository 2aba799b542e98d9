package com.meldetec.rutando.visita_siguenza;

import android.view.MotionEvent;
import android.view.View;

/**
 * Set on the intro's download SeekBar, so it shows progress without taking input.
 */
class ProgressTouchListener implements View.OnTouchListener {
    final SKIntroActivity owner;

    ProgressTouchListener(SKIntroActivity owner) {
        this.owner = owner;
    }

    // Consume touches so the SeekBar cannot be dragged
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
