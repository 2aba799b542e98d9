/*
 * Forwards a renderer event to the view, which requests another frame while animating and calls
 * pause again when paused.
 */
package com.meldetec.library.extensions.augmented;

class RotationRunnable implements Runnable {
    final ArRenderer renderer;
    RotationRunnable(ArRenderer arRenderer) {
        this.renderer = arRenderer;
    }
    @Override
    public void run() {
        if (renderer.view != null) {
            renderer.view.onRendererEvent(renderer.camera);
        }
    }
}
