/*
 * FileDownloadListener posts this with a delay after a retryable download error. When it fires, it
 * queues a ConnectionCheckRunnable on serverQueue to resend the same request.
 */
package com.meldetec.rutando.jg.download;

import com.meldetec.rutando.jg.download.guide.HttpRequest;

class DelayedCheckRunnable implements Runnable {
    final FileDownloadListener owner;
    final HttpRequest request;

    DelayedCheckRunnable(FileDownloadListener owner, HttpRequest request) {
        this.owner = owner;
        this.request = request;
    }

    public void run() {
        // If the user logged out during the delay, the retry is dropped without notice.
        if (owner.manager.loggedIn)
            owner.manager.serverQueue.execute(new ConnectionCheckRunnable(this));
    }
}
