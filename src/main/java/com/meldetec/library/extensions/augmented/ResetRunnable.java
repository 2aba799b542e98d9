/*
 * Refreshes the renderer's textures, then asks both the renderer and the view for a new frame.
 */
package com.meldetec.library.extensions.augmented;

class ResetRunnable implements Runnable {

    final ArRenderer renderer;

    ResetRunnable(ArRenderer arRenderer) {
        this.renderer = arRenderer;
    }

    @Override
    public void run() {
        renderer.updateTextures();
        renderer.requestRender();
        // JGARView drops this request while paused or before it is ready.
        renderer.view.requestRedraw();
    }
}
