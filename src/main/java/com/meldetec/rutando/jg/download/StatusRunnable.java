/*
 * Runs on downloadQueue after ConnectRunnable. Unless the session's cancel state is -1, it records
 * whether the session connection equals 3 as limitedNetwork, then checks quota for the route item.
 */
package com.meldetec.rutando.jg.download;

class StatusRunnable implements Runnable {

    final ConnectRunnable owner;

    StatusRunnable(ConnectRunnable owner) {
        this.owner = owner;
    }

    public void run() {
        if (owner.session.getCancelState() != -1) {
            // Recomputed on each run, so limitedNetwork also becomes false when the connection is
            // not 3.
            owner.manager.limitedNetwork = owner.session.getConnection() == 3;
            owner.manager.checkQuota(owner.request);
        }
    }
}
