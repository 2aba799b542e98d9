/*
 * Runnable that passes a stored code to the GuideDownload listener's onStateChanged when run, and
 * skips the call if no listener is set.
 */
package com.meldetec.rutando.jg.download.guide;

class StatusNotifier implements Runnable {
    final GuideDownload transfer;
    final int code;

    StatusNotifier(GuideDownload transfer, int code) {
        this.transfer = transfer;
        this.code = code;
    }

    @Override
    public void run() {
        if (transfer.listener!=null)
            transfer.listener.onStateChanged(transfer,code);
    }
}
