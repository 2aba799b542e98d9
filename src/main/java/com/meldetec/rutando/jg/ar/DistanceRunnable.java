/*
 * Sets the minicard's distance on the card's message queue.
 */
package com.meldetec.rutando.jg.ar;

class DistanceRunnable implements Runnable {
    final DistanceListener outer;
    /**
     * Captured when posted, so each runnable shows the value from its own event.
     */
    final float distance;

    DistanceRunnable(DistanceListener outer, float distance) {
        this.outer = outer;
        this.distance = distance;
    }

    @Override
    public void run() {
        if (outer.owner.activeMinicard != null) {
            outer.owner.activeMinicard.setDistance(distance);
        }
    }
}
