/*
 * Wraps a move-finished callback as a Runnable, so the callback can be queued and later receives
 * the stored view and flag.
 */
package com.meldetec.library.extensions.map;

class MapRunnable implements Runnable {

    final JGMapView mapView;
    final JGMapView.OnMoveFinishedListener listener;
    final boolean flag;

    MapRunnable(JGMapView view, JGMapView.OnMoveFinishedListener listener, boolean flag) {

        this.mapView = view;
        this.listener = listener;
        this.flag = flag;
    }

    @Override
    public void run() {
        // The listener is not checked for null before this call.
        listener.onFinished(mapView, flag);
    }
}
