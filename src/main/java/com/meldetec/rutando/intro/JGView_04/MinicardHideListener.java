/*
 * Runs when the minicard's hide animation ends: hides the card and clears its navigation, then, if
 * the host's minicardHidden flag is false, shows a card for the same POI before dropping the view.
 */
package com.meldetec.rutando.intro.JGView_04;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.meldetec.library.extensions.ViewUtils;

class MinicardHideListener extends AnimatorListenerAdapter {
    final GuideFragment host;
    MinicardHideListener(GuideFragment host) {
        this.host = host;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        ViewUtils.setVisibility(host.minicardView, View.GONE);
        host.clearMinicardNavigation();
        if (!host.minicardHidden) GuideFragment.doShowMinicard(host, host.minicardView.getPoi());
        // Cleared only after the re-show, which reads its POI from this view.
        host.minicardView = null;
    }
}
