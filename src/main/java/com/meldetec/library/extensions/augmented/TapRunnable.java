/*
 * Calls the view's notifyReady, which reaches onViewUpdated on any listener, only when the
 * renderer reports both ready and linksReady.
 */
package com.meldetec.library.extensions.augmented;

class TapRunnable implements Runnable {

    final ArRenderer renderer;

    TapRunnable(ArRenderer arRenderer) {
        this.renderer = arRenderer;
    }

    @Override
    public void run() {
        if (renderer.view != null && renderer.ready && renderer.linksReady) {
            renderer.view.notifyReady();
        }
    }
}
