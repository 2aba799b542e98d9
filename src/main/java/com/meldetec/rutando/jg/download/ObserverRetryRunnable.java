/*
 * The main-handler step of the news-code retry. If the user is still logged in, it moves the
 * resubmission (CleanupRunnable) onto serverQueue; otherwise it drops it.
 */
package com.meldetec.rutando.jg.download;

class ObserverRetryRunnable implements Runnable {
    final NewsCodeRunnable owner;

    ObserverRetryRunnable(NewsCodeRunnable owner) {
        this.owner = owner;
    }

    public void run() {
        if (owner.owner.manager.loggedIn)
            owner.owner.manager.serverQueue.execute(new CleanupRunnable(this));
    }
}
