/*
 * Releases the renderer's surface, then requests a new frame from both the renderer and the view.
 */
package com.meldetec.library.extensions.augmented;

class StopRunnable implements Runnable {

    final ArRenderer renderer;

    StopRunnable(ArRenderer arRenderer) {
        this.renderer = arRenderer;
    }

    @Override
    public void run() {
        renderer.releaseSurface();
        renderer.requestRender();
        renderer.view.requestRedraw();
    }
}
