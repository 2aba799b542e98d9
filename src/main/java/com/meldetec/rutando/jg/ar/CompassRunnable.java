/*
 * Applies the tapped bearing to the minicard on the card's own message queue.
 */
package com.meldetec.rutando.jg.ar;

class CompassRunnable implements Runnable {
    final ArListener owner;

    CompassRunnable(ArListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Checked again because the card can be cleared between post and run.
        if (owner.owner.activeMinicard != null) {
            owner.owner.activeMinicard.setCompassOrientation(owner.owner.compassBearing);
        }
    }
}
