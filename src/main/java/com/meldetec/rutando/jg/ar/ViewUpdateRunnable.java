/*
 * Moves the minicard to the camera position saved in ArScreen, on the card's queue.
 */
package com.meldetec.rutando.jg.ar;

class ViewUpdateRunnable implements Runnable {
    final ArListener owner;

    ViewUpdateRunnable(ArListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Reads savedLocation at run time, so the latest camera position applies.
        if (owner.owner.activeMinicard != null) {
            owner.owner.activeMinicard.setPosition(owner.owner.savedLocation, false);
        }
    }
}
