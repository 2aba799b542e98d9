/*
 * Reports renderer.visibleItems to the view listener through onMarkersSelected, holding the
 * objectIndex lock meanwhile and doing nothing when no view is attached.
 */
package com.meldetec.library.extensions.augmented;

class ListenerUpdateRunnable implements Runnable {

    final ArRenderer renderer;

    ListenerUpdateRunnable(ArRenderer arRenderer) {
        this.renderer = arRenderer;
    }

    @Override
    public void run() {
        if (renderer.view != null) {
            synchronized (renderer.objectIndex) {
                renderer.view.getListener().onMarkersSelected(renderer.view, renderer.visibleItems);
            }
        }
    }
}
