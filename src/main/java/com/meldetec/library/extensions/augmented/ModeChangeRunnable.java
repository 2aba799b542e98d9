/*
 * Passes renderer.selectedItems to the view listener's onMarkersUpdated under the objectIndex
 * lock, and is skipped when no view is attached.
 */
package com.meldetec.library.extensions.augmented;

class ModeChangeRunnable implements Runnable {

    final ArRenderer renderer;

    ModeChangeRunnable(ArRenderer arRenderer) {
        this.renderer = arRenderer;
    }

    @Override
    public void run() {
        if (renderer.view != null) {
            synchronized (renderer.objectIndex) {
                renderer.view.getListener().onMarkersUpdated(renderer.view, renderer.selectedItems);
            }
        }
    }
}
