/*
 * Lets every registered observer veto a task before the guide session's connection is set to 1.
 * The first observer whose shouldStop returns true ends the run and leaves the session untouched.
 */
package com.meldetec.rutando.jg.download;

import com.meldetec.rutando.jg.content2.RouteItem;
import com.meldetec.rutando.jg.download.guide.GuideDownload;

class ErrorNotifyRunnable implements Runnable {
    final ProjectManager manager;
    final RouteItem request;
    final GuideDownload session;

    ErrorNotifyRunnable(ProjectManager manager, RouteItem request, GuideDownload session) {
        this.manager = manager;
        this.request = request;
        this.session = session;
    }

    public void run() {
        for (DownloadObserver observer : manager.listeners) {
            if (observer.shouldStop(manager, request)) {
                return;
            }
        }
        // Reached only when no observer vetoed, which includes an empty listener list.
        session.setConnection(1);
    }
}
