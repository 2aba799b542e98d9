/*
 * Re-lays out the minicard when its animation ends, if a card is still active.
 */
package com.meldetec.rutando.jg.ar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.meldetec.rutando.intro.AppSettings;

class RemoveArListener extends AnimatorListenerAdapter {
    final ArScreen owner;

    RemoveArListener(ArScreen owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationEnd(Animator anim) {
        // The card may have been cleared before the animation finished.
        if (owner.activeMinicard != null) {
            AppSettings.relayout(owner.activeMinicard);
        }
    }
}
