/*
 * Calls GuideMapDownload's static pruneUnretained when run; holds no state.
 */
package com.meldetec.rutando.jg.download.guide;

final class ServiceStartRunnable implements Runnable {
    ServiceStartRunnable() {
    }
    public void run() {
        GuideMapDownload.pruneUnretained();
    }
}
