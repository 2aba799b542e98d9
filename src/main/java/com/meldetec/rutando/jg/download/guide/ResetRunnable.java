/*
 * When run, asks the owning map download to schedule its range with the flag false.
 */
package com.meldetec.rutando.jg.download.guide;

class ResetRunnable implements Runnable {
    final GuideMapDownload owner;

   ResetRunnable(GuideMapDownload this$0) {
        owner = this$0;
    }

    public void run() {
        owner.scheduleRange(false);
    }
}
