/*
 * When run, only calls finish on the owning map download.
 */
package com.meldetec.rutando.jg.download.guide;

class VerifyRunnable implements Runnable {
    final GuideMapDownload owner;
    VerifyRunnable(GuideMapDownload this$0) {
        owner = this$0;
    }

    public void run() {
        owner.finish();
    }
}
