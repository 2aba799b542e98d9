/*
 * When run, stops the callback's map download with status code 6 and does nothing else.
 */
package com.meldetec.rutando.jg.download.guide;

class ErrorRunnable implements Runnable {
    final GuideMapDownload.DownloadCallback owner;

    ErrorRunnable(GuideMapDownload.DownloadCallback callback) {
        owner = callback;
    }

    public void run() {
        owner.mapDownload.stopWithStatus(6);
    }
}
