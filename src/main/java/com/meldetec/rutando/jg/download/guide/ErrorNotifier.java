/*
 * Runnable that passes a stored code to the GuideDownload listener's onCancelChanged when run, and
 * skips the call if no listener is set.
 */
package com.meldetec.rutando.jg.download.guide;

class ErrorNotifier implements Runnable {
    final int code;
    final GuideDownload transfer;

    ErrorNotifier(GuideDownload transfer, int code) {
        this.transfer = transfer;
        this.code = code;
    }

    @Override
    public void run() {
        if (transfer.listener!=null)
            transfer.listener.onCancelChanged(transfer, code);
    }
}
