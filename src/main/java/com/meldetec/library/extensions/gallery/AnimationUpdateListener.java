/*
 * Copies each animated offset into the gallery, reports it to the listener and requests a layout
 * so the slot views follow.
 */
package com.meldetec.library.extensions.gallery;

import android.animation.ValueAnimator;

class AnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {

  final JGGalleryView gallery;

  AnimationUpdateListener(JGGalleryView gallery) {
    this.gallery = gallery;
  }

  @Override
  public void onAnimationUpdate(ValueAnimator animation) {
    gallery.slideOffset = (Float) animation.getAnimatedValue();

    // An empty neighbour slot has position -1, so the offset is pinned at 0 when sliding toward
    // it.
    if (((gallery.previousSlot.position < 0) && (gallery.slideOffset > 0)) ||
        ((gallery.nextSlot.position < 0) && (gallery.slideOffset < 0))) {
      gallery.slideOffset = 0;
      gallery.cancelAnimation();
    }

    gallery.dispatchScroll(gallery.slideOffset);

    gallery.requestLayout();
  }
}
