/*
 * Ends the minicard hide animation by making the card invisible and dropping ArScreen's reference
 * to it.
 */
package com.meldetec.rutando.jg.ar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.meldetec.library.extensions.ViewUtils;

class ClearViewListener extends AnimatorListenerAdapter {
    final ArScreen owner;

    ClearViewListener(ArScreen owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationEnd(Animator anim) {
        ViewUtils.setVisibility(owner.activeMinicard, View.INVISIBLE);
        // Later null checks on activeMinicard then skip their card updates.
        owner.activeMinicard = null;
    }
}
