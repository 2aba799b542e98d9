/*
 * Posted by ErrorListener with a delay chosen from the error code. It resubmits the failed request
 * unchanged, so a later success still reaches applyAppInfo.
 */
package com.meldetec.rutando.jg.download;

import com.meldetec.rutando.jg.download.guide.HttpRequest;

class DelayedRetryTask implements Runnable {

    final ErrorListener handler;
    final HttpRequest request;

    DelayedRetryTask(ErrorListener handler, HttpRequest request) {
        this.handler = handler;
        this.request = request;
    }

    @Override
    public void run() {
        this.handler.session.requestManager.submit(request);
    }
}
