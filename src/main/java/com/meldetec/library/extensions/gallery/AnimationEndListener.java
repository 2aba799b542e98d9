/*
 * Handles the gallery animator stopping: a cancel drops pending slot changes, and an end settles
 * the slide and reschedules the slideshow.
 */
package com.meldetec.library.extensions.gallery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class AnimationEndListener extends AnimatorListenerAdapter {
  final JGGalleryView gallery;

  AnimationEndListener(JGGalleryView gallery) {
    this.gallery = gallery;
  }

  @Override
  public void onAnimationCancel(Animator animation) {
    gallery.slotsPending = false;
  }

  @Override
  public void onAnimationEnd(Animator animation) {
    // Negative offsets move toward the next slot, so an end at -1 commits to next while -0.3 keeps
    // the current item.
    if (gallery.slideOffset < -0.5) {
      gallery.finishSlide(true);
    } else if (gallery.slideOffset > 0.5) {
      gallery.finishSlide(false);
    }
    gallery.scheduleSlideShow();
  }
}
