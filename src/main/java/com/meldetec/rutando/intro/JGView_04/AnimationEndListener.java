/*
 * When an animation ends, relayouts the host fragment's minicard and registers the fragment's
 * global layout listener on the card's view tree.
 */
package com.meldetec.rutando.intro.JGView_04;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.meldetec.rutando.intro.AppSettings;

class AnimationEndListener extends AnimatorListenerAdapter {
  final GuideFragment host;

  /**
   * Constructor
   */
  AnimationEndListener(GuideFragment item) {
    host = item;
  }

  /**
   * Este método se llama al terminar la animación
   */
  @Override
  public void onAnimationEnd(Animator animation) {
    // Nothing happens if the fragment has no minicard at that moment.
    if (host.minicardView != null) {
      AppSettings.relayout(host.minicardView);
      host.minicardView.getViewTreeObserver().addOnGlobalLayoutListener(host.minicardLayoutListener);
    }
  }
}
