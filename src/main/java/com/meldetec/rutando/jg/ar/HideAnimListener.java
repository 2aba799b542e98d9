/*
 * Finishes the loading fade-out by taking both the loading frame and the loading view out of
 * layout.
 */
package com.meldetec.rutando.jg.ar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.meldetec.library.extensions.ViewUtils;

class HideAnimListener extends AnimatorListenerAdapter {
    final ArScreen owner;

    HideAnimListener(ArScreen owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // GONE rather than INVISIBLE, so neither view keeps taking space.
        owner.loadingFrame.setVisibility(View.GONE);
        ViewUtils.setVisibility(owner.loadingView, View.GONE);
    }
}
