/*
 * Queued by PairListener after a success. It applies the version info response with the pair's
 * first element, which must be a Long or the cast throws.
 */
package com.meldetec.rutando.jg.download;

import com.meldetec.rutando.jg.download.guide.HttpResponse;

class ResultDispatchTask implements Runnable {

    final PairListener holder;
    final HttpResponse result;

    ResultDispatchTask(PairListener holder, HttpResponse result) {
        this.holder = holder;
        this.result = result;
    }

    @Override
    public void run() {
        this.holder.session.applyVersionInfo(result, (Long) this.holder.pair.first);
    }
}
