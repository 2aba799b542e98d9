/*
 * Tells every registered DownloadObserver the session's currentState, which is read when the task
 * runs rather than when it is created.
 */
package com.meldetec.rutando.jg.download;

class ListenerTask implements Runnable {

    final ProjectManager session;

    ListenerTask(ProjectManager session) {
        this.session = session;
    }

    @Override
    public void run() {
        for (DownloadObserver listener : this.session.listeners) {
            listener.onStateChanged(this.session, this.session.currentState);
        }
    }
}
