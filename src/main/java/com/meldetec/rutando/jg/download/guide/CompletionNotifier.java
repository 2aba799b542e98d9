/*
 * Runnable that, when run, sets the held GuideDownload's progress to 1.
 */
package com.meldetec.rutando.jg.download.guide;

class CompletionNotifier implements Runnable {
    final GuideDownload transfer;

    CompletionNotifier(GuideDownload transfer) {
        this.transfer = transfer;
    }

    @Override
    public void run() {
        transfer.setProgress(1);
    }
}
