package com.meldetec.rutando.jg.ar;

class ViewUpdateRunnable implements Runnable {
    final ArListener owner;

    ViewUpdateRunnable(ArListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Reads cameraPosition when it runs, so only the latest camera position reaches the card.
        if (owner.owner.minicard != null) {
            owner.owner.minicard.setPosition(owner.owner.cameraPosition, false);
        }
    }
}
