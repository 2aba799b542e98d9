/*
 * Touch listener set on the card's progress SeekBar so the bar only shows download progress and
 * never reacts to the user.
 */
package com.meldetec.rutando.visita_siguenza.cards;

import android.view.MotionEvent;
import android.view.View;

class ProgressTouchConsumer implements View.OnTouchListener {
    final GuideCardHolder card;

    ProgressTouchConsumer(GuideCardHolder holder) {
        card = holder;
    }

    // Consume touches so the SeekBar cannot be dragged
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
