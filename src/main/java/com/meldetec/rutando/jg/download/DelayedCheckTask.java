/*
 * Delayed retry step for PairListener: when it fires, the request is resubmitted through the
 * server queue only if the session is still logged in; otherwise the retry is dropped.
 */
package com.meldetec.rutando.jg.download;

import com.meldetec.rutando.jg.download.guide.HttpRequest;

class DelayedCheckTask implements Runnable {

    final PairListener holder;
    final HttpRequest request;

    DelayedCheckTask(PairListener holder, HttpRequest request) {
        this.holder = holder;
        this.request = request;
    }

    @Override
    public void run() {
        if (this.holder.session.loggedIn) {
            this.holder.session.serverQueue.execute(new RequestNotifyChainTask(this));
        }
    }
}
