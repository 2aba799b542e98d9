/*
 * Turns horizontal swipes into gallery navigation with wrap-around. Each swipe sets the slide
 * direction before changing the image, then logs the new index.
 */
package com.meldetec.rutando.intro;

import com.meldetec.rutando.intro.JGUtilManager.LogManager;

class GallerySwipeListener extends com.meldetec.library.extensions.Utils.SwipeGestureListener {
    final GalleryActivity owner;

    GallerySwipeListener(GalleryActivity parent, int minDistance, int minVelocity, int maxDuration) {
        super(minDistance, minVelocity, maxDuration);
        owner = parent;
    }

    @Override
    public void onSwipeLeft() {
        owner.setSlideDirection(true);
        // Wraps from the last image to 0; with 5 images, index 4 goes to 0.
        owner.showImage((owner.currentIndex + 1) % owner.itemCount);
        LogManager.logWithData(65, String.valueOf(owner.currentIndex));
    }

    @Override
    public void onSwipeRight() {
        owner.setSlideDirection(false);
        // Wraps from 0 to the last index; with 5 images, index 0 goes to 4.
        owner.showImage((owner.currentIndex == 0 ? owner.itemCount : owner.currentIndex) - 1);
        LogManager.logWithData(65, String.valueOf(owner.currentIndex));
    }
}
