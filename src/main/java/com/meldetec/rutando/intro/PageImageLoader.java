/*
 * Runnable that loads the help image at a fixed page index into the owner's switcher and then
 * clears the owner's pending runnable.
 */
package com.meldetec.rutando.intro;

import android.util.Log;

class PageImageLoader implements Runnable {
    final HelpActivity owner;
    final int pageIndex;

    PageImageLoader(HelpActivity instance, int index) {
        owner = instance;
        pageIndex = index;
    }

    @Override
    public void run() {
        try {
            owner.imageSwitcher.setImageDrawable(owner.loadDrawable(owner.imageIds[this.pageIndex], owner.imageSwitcher.getResources()));
        } catch (OutOfMemoryError e) {
            Log.e("Help Activity", "unable to load Drawable: " + this.pageIndex);
        }
        owner.pendingRunnable = null;
    }
}
