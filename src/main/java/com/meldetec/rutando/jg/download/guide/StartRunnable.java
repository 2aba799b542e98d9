/*
 * Starts the owning map download by asking it for its next area when run.
 */
package com.meldetec.rutando.jg.download.guide;

class StartRunnable implements Runnable {
    final GuideMapDownload owner;

    StartRunnable(GuideMapDownload this$0) {
        owner = this$0;
    }

    public void run() {
        owner.nextArea();
    }
}
