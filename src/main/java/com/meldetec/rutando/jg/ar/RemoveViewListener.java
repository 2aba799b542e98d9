/*
 * Re-lays out the item list frame when its animation ends, if the frame still exists.
 */
package com.meldetec.rutando.jg.ar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.meldetec.rutando.intro.AppSettings;

class RemoveViewListener extends AnimatorListenerAdapter {
    final ArScreen owner;

    RemoveViewListener(ArScreen owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationEnd(Animator anim) {
        // The frame may have been dropped before the animation finished.
        if (owner.itemListFrame != null) {
            AppSettings.relayout(owner.itemListFrame);
        }
    }
}
