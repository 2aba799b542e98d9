/*
 * Fires 10000 ms after SaveDownloadTask finds no download code; if the manager is still logged in,
 * it queues DelayedConnectTask on the server queue.
 */
package com.meldetec.rutando.jg.download;

class DelayedRetryCheckTask implements Runnable {

    final SaveDownloadTask task;

    DelayedRetryCheckTask(SaveDownloadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (this.task.owner.manager.loggedIn) {
            this.task.owner.manager.serverQueue.execute(new DelayedConnectTask(this));
        }
    }
}
