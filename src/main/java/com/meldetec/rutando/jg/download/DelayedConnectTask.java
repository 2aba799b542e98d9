/*
 * Last step of SaveDownloadTask's retry chain: resubmits the original request through the
 * manager's request manager.
 */
package com.meldetec.rutando.jg.download;

class DelayedConnectTask implements Runnable {

    final DelayedRetryCheckTask task;

    DelayedConnectTask(DelayedRetryCheckTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.task.owner.manager.requestManager.submit(this.task.task.request);
    }
}
