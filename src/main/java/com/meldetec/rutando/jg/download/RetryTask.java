package com.meldetec.rutando.jg.download;

import com.meldetec.rutando.jg.content2.RouteItem;

class RetryTask implements Runnable {

    final ProjectManager session;
    final RouteItem request;
    final int code;

    RetryTask(ProjectManager session, RouteItem request, int code) {
        this.session = session;
        this.request = request;
        this.code = code;
    }

    @Override
    public void run() {
        // Handles the stored error code for the request. The code is fixed at construction.
        this.session.handleRequestError(this.request, this.code);
    }
}
