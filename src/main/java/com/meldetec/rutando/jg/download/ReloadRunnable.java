/*
 * Runs on serverQueue after FileDownloadListener succeeds and passes the downloaded file to
 * processDataUpdate.
 */
package com.meldetec.rutando.jg.download;

class ReloadRunnable implements Runnable {
    final FileDownloadListener owner;

    ReloadRunnable(FileDownloadListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.manager.processDataUpdate(owner.file);
    }
}
