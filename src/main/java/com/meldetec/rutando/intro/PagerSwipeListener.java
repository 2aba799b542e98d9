/*
 * Maps swipes on the help screen to the next or previous page with wrap-around, and logs the page
 * reached.
 */
package com.meldetec.rutando.intro;

import com.meldetec.rutando.intro.JGUtilManager.LogManager;

class PagerSwipeListener extends com.meldetec.library.extensions.Utils.SwipeGestureListener {
    final HelpActivity owner;

    PagerSwipeListener(HelpActivity instance) {
        owner = instance;
    }

    @Override
    public void onSwipeLeft() {
        owner.setAnimationDirection(true);
        // With 4 pages, a left swipe on index 3 wraps to 0.
        owner.showPage((owner.currentIndex + 1) % owner.itemCount);
        LogManager.logWithData(63, String.valueOf(owner.currentIndex));
    }

    @Override
    public void onSwipeRight() {
        owner.setAnimationDirection(false);
        // A right swipe on index 0 wraps to the last page.
        owner.showPage((owner.currentIndex == 0 ? owner.itemCount : owner.currentIndex) - 1);
        LogManager.logWithData(63, String.valueOf(owner.currentIndex));
    }
}
