/*
 * Animator listener that makes the view given at construction VISIBLE once its animation ends, so
 * it appears only after the animation completes.
 */
package com.meldetec.rutando.intro;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class ShowOnAnimationEnd extends AnimatorListenerAdapter {
        final IntroActivity owner;
        final View view;

    ShowOnAnimationEnd(IntroActivity owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.setVisibility(View.VISIBLE);
    }

}
