/*
 * Calls onTaskStarted on every registered DownloadObserver with the session, the RouteItem and the
 * GuideDownload. All three are captured when the task is constructed.
 */
package com.meldetec.rutando.jg.download;

import com.meldetec.rutando.jg.content2.RouteItem;
import com.meldetec.rutando.jg.download.guide.GuideDownload;

class NotifyListenersTask implements Runnable {

    final ProjectManager session;
    final RouteItem request;
    final GuideDownload player;

    NotifyListenersTask(ProjectManager session, RouteItem request, GuideDownload player) {
        this.session = session;
        this.request = request;
        this.player = player;
    }

    @Override
    public void run() {
        for (DownloadObserver listener : this.session.listeners) {
            listener.onTaskStarted(session, request, player);
        }
    }
}
