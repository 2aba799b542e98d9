/*
 * Detaches the guide download session's callback, then queues a StatusRunnable on the manager's
 * download queue to check the connection and quota for the route item.
 */
package com.meldetec.rutando.jg.download;

import com.meldetec.rutando.jg.content2.RouteItem;
import com.meldetec.rutando.jg.download.guide.GuideDownload;

class ConnectRunnable implements Runnable {
    final ProjectManager manager;
    final GuideDownload session;
    final RouteItem request;

    ConnectRunnable(ProjectManager manger, GuideDownload session, RouteItem request) {
        this.manager = manger;
        this.session = session;
        this.request = request;
    }

    public void run() {
        session.setCallback((Runnable) null);
        // StatusRunnable reads the session, manager and request back through this object, so all
        // three must stay set.
        manager.downloadQueue.execute(new StatusRunnable(this));
    }
    
}
