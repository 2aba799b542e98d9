/*
 * Posted by CredentialsListener after a retryable failure. It resubmits the same HttpRequest,
 * including any swapped-in login and pass params, and does not check the login state.
 */
package com.meldetec.rutando.jg.download;

import com.meldetec.rutando.jg.download.guide.HttpRequest;

class DelayedNotifyRetryTask implements Runnable {

    final CredentialsListener handler;
    final HttpRequest request;

    DelayedNotifyRetryTask(CredentialsListener handler, HttpRequest request) {
        this.handler = handler;
        this.request = request;
    }

    @Override
    public void run() {
        this.handler.session.requestManager.submit(this.request);
    }
}
