/*
 * Passes the owning renderer's map controller to that renderer's listener when run, and does
 * nothing if no listener is set.
 */
package com.meldetec.library.extensions.map;

class EventRunnable implements Runnable {

    final MapRenderer owner;

    EventRunnable(MapRenderer owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (this.owner.listener != null) {
            this.owner.listener.setCoords(this.owner.mapController);
        }
    }
}
