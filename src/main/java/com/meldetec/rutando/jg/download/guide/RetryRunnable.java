/*
 * If the owning map download cannot reopen its database, sets its state to 3 and finishes it;
 * otherwise moves it on to the next area.
 */
package com.meldetec.rutando.jg.download.guide;

class RetryRunnable implements Runnable {
    final GuideMapDownload owner;

    RetryRunnable(GuideMapDownload this$0) {
        owner = this$0;
    }

    public void run() {
        if(!owner.openDatabase()) {
            owner.state = 3;
            owner.finish();
            return;
        }
        owner.nextArea();
    }
}
