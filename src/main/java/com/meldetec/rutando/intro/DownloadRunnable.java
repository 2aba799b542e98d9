/*
 * Runnable that, when run, asks the owning screen to show the downloading view for the route item
 * given at construction.
 */
package com.meldetec.rutando.intro;

import com.meldetec.rutando.jg.content2.RouteItem;

class DownloadRunnable implements Runnable {
    final RouteItem download;
    final IntroActivity owner;

    DownloadRunnable(IntroActivity owner, RouteItem download) {
        this.owner = owner;
        this.download = download;
    }

    @Override
    public void run() {
        owner.showDownloading(download);
    }
}
