/*
 * Deferred cancellation: when run, the session cancels the request for the RouteItem captured when
 * this task was created.
 */
package com.meldetec.rutando.jg.download;

import com.meldetec.rutando.jg.content2.RouteItem;

class ReplyTask implements Runnable {

    final ProjectManager session;
    final RouteItem request;

    ReplyTask(ProjectManager session, RouteItem request) {
        this.session = session;
        this.request = request;
    }

    @Override
    public void run() {
        session.cancelRequest(request);
    }
}
