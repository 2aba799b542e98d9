/*
 * Animator listener that sets the view given at construction to GONE once its animation ends, so
 * the view no longer takes layout space.
 */
package com.meldetec.rutando.intro;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class HideOnAnimationEnd extends AnimatorListenerAdapter {
        final IntroActivity owner;
        final View view;

        HideOnAnimationEnd(IntroActivity owner, View view) {
            this.owner = owner;
            this.view = view;
        }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.setVisibility(View.GONE);
    }

}
