/*
 * Posted by LoginListener 60000 ms after a failure that is not type 4. It resubmits the same
 * request and does not check the login state.
 */
package com.meldetec.rutando.jg.download;

import com.meldetec.rutando.jg.download.guide.HttpRequest;

class DelayedNotifyTask implements Runnable {

    final LoginListener owner;
    final HttpRequest request;

    DelayedNotifyTask(LoginListener owner, HttpRequest request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public void run() {
        this.owner.session.requestManager.submit(request);
    }
}
