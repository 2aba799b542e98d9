/*
 * Holds a RetryDownloadListener's request. When run, it queues DelayedNotifyCheckTask on the
 * server queue to resubmit the request, but only while the manager reports loggedIn.
 */
package com.meldetec.rutando.jg.download;

import com.meldetec.rutando.jg.download.guide.HttpRequest;

class DelayedNotifyCheckChainTask implements Runnable {

    final HttpRequest request;
    final RetryDownloadListener owner;

    DelayedNotifyCheckChainTask(RetryDownloadListener owner, HttpRequest request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public void run() {
        if (owner.manager.loggedIn) {
            owner.manager.serverQueue.execute(new DelayedNotifyCheckTask(this));
        }
    }
}
