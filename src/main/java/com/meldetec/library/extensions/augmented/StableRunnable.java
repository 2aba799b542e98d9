/*
 * Tells the view listener, through onViewAnimating with true, that the view is animating; does
 * nothing without a view.
 */
package com.meldetec.library.extensions.augmented;

class StableRunnable implements Runnable {

    final ArRenderer renderer;

    StableRunnable(ArRenderer arRenderer) {
        this.renderer = arRenderer;
    }

    @Override
    public void run() {
        if (renderer.view != null) {
            renderer.view.getListener().onViewAnimating(renderer.view, true);
        }
    }
}
