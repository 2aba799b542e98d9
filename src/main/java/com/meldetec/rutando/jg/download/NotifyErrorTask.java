/*
 * Delivers one error to every registered observer's onError, with its state code and ParamMap.
 * Both values are fixed when the task is constructed, not read when it runs.
 */
package com.meldetec.rutando.jg.download;

import com.meldetec.library.extensions.ParamMap;

class NotifyErrorTask implements Runnable {

    final ProjectManager session;
    final int state;
    final ParamMap error;

    NotifyErrorTask(ProjectManager session, int state, ParamMap error) {
        this.session = session;
        this.state = state;
        this.error = error;
    }

    @Override
    public void run() {
        for (DownloadObserver listener : this.session.listeners) {
            listener.onError(session, state, error);
        }
    }
}
