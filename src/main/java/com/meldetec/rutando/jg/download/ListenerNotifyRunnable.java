/*
 * Reads the current user from the manager's settings once, then passes that same value to
 * onRequest of each registered observer, in list order.
 */
package com.meldetec.rutando.jg.download;

import com.meldetec.rutando.jg.download.info.User;

class ListenerNotifyRunnable implements Runnable {
    final ProjectManager manager;

    ListenerNotifyRunnable(ProjectManager manager) {
        this.manager = manager;
    }

    public void run() {
        User user = manager.settings.getUser();
        for (DownloadObserver observer : manager.listeners) {
            observer.onRequest(manager, user);
        }
    }
}
