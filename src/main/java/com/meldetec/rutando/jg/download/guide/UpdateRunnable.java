/*
 * When run, makes the owning map download report its current progress.
 */
package com.meldetec.rutando.jg.download.guide;

class UpdateRunnable implements Runnable {
    final GuideMapDownload owner;
    UpdateRunnable(GuideMapDownload this$0) {
        owner = this$0;
    }
    public void run() {
        owner.reportCurrentProgress();
    }
}
