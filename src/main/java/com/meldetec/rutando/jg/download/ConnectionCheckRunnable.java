/*
 * Runs on serverQueue and resubmits the HTTP request saved by a DelayedCheckRunnable to the
 * manager's request manager.
 */
package com.meldetec.rutando.jg.download;

class ConnectionCheckRunnable implements Runnable {
    final DelayedCheckRunnable owner;
    ConnectionCheckRunnable(DelayedCheckRunnable owner) {
        this.owner = owner;
    }

    public void run() {
        owner.owner.manager.requestManager.submit(owner.request);
    }
}
