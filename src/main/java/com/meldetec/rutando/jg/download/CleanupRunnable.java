/*
 * Resubmits the news-code request, held by the NewsCodeRunnable two links up the owner chain, to
 * the manager's request manager when a delayed retry fires.
 */
package com.meldetec.rutando.jg.download;

class CleanupRunnable implements Runnable {
    final ObserverRetryRunnable owner;

    CleanupRunnable(ObserverRetryRunnable owner) {
        this.owner = owner;
    }

    public void run() {
        owner.owner.owner.manager.requestManager.submit(owner.owner.request);
    }
}
