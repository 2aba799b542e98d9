/*
 * Posted by RetryingListener 2000 ms after a type 3 failure. It resubmits the same request without
 * checking the login state.
 */
package com.meldetec.rutando.jg.download;

import com.meldetec.rutando.jg.download.guide.HttpRequest;

class RequestNotifyTask implements Runnable {

    final RetryingListener handler;
    final HttpRequest request;

    RequestNotifyTask(RetryingListener handler, HttpRequest request) {
        this.handler = handler;
        this.request = request;
    }

    @Override
    public void run() {
        this.handler.session.requestManager.submit(request);
    }
}
