/*
 * Passes a fixed type code and a raw Set of keys to every observer's onItems; the constructor's
 * type argument is stored as state.
 */
package com.meldetec.rutando.jg.download;

import java.util.Set;

class NotifyKeysTask implements Runnable {

    final ProjectManager session;
    final int state;
    final Set keys;

    NotifyKeysTask(ProjectManager session, int type, Set keys) {
        this.session = session;
        state = type;
        this.keys = keys;
    }

    @Override
    public void run() {
        for (DownloadObserver listener : this.session.listeners) {
            listener.onItems(session, state, keys);
        }
    }
}
