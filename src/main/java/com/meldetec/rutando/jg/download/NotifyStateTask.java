/*
 * Reports a step value fixed at construction to every observer's onStep. ListenerTask, by
 * contrast, reads currentState when it runs.
 */
package com.meldetec.rutando.jg.download;

class NotifyStateTask implements Runnable {

    final ProjectManager session;
    final int state;

    NotifyStateTask(ProjectManager session, int state) {
        this.session = session;
        this.state = state;
    }

    @Override
    public void run() {
        for (DownloadObserver listener : this.session.listeners) {
            listener.onStep(session, state);
        }
    }
}
