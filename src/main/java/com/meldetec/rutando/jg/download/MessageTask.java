/*
 * Deferred call that marks the given RouteItem's guide as removed in the session when its executor
 * runs the task.
 */
package com.meldetec.rutando.jg.download;

import com.meldetec.rutando.jg.content2.RouteItem;

class MessageTask implements Runnable {

    final ProjectManager session;
    final RouteItem request;

    MessageTask(ProjectManager session, RouteItem request) {
        this.session = session;
        this.request = request;
    }

    @Override
    public void run() {
        session.markGuideRemoved(request);
    }
}
