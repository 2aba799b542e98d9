/*
 * Completes hiding the item list once its hide animation ends.
 */
package com.meldetec.rutando.jg.ar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.meldetec.library.extensions.ViewUtils;

class HideViewListener extends AnimatorListenerAdapter {
    final ArScreen owner;

    HideViewListener(ArScreen owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationEnd(Animator anim) {
        // Cleared so another list animation can start, before the frame is made invisible and its
        // reference dropped.
        owner.listAnimating = false;
        ViewUtils.setVisibility(owner.itemListFrame, View.INVISIBLE);
        owner.itemListFrame = null;
    }
}
