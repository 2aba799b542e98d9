/*
 * Delayed task that calls the fragment's sendGpsOption through the focus listener that posted it.
 */
package com.meldetec.rutando.visita_siguenza.poi;

class ClearFocusTask implements Runnable {

    final SearchFocusListener owner;

    ClearFocusTask(SearchFocusListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.owner.sendGpsOption();
    }
}
