package com.meldetec.rutando.jg.download;

import com.meldetec.rutando.intro.AppSettings;

class ConnectionCheckTask implements Runnable {

    final ProjectManager session;

    ConnectionCheckTask(ProjectManager session) {
        this.session = session;
    }

    @Override
    public void run() {
        if (session.loadDatabase()) {
            session.loadSavedState();
            // Updating is true when the data store is not up to date.
            session.updating = !session.dataStore.isUpToDate(true);
            session.networkState = session.requestManager.getStatus();
            session.requestManager.setConnectivityListener(session);
            // Up-to-date data refreshes the session and moves to state 3. Otherwise updateState
            // decides the state.
            if (!session.updating) {
                session.refreshSession(true, true);
                session.setState(3);
            } else {
                session.updateState();
            }

            if (AppSettings.requestAppInfoOnStart) {
                session.requestAppInfo();
            }
        } else {
            // State -1 means the database failed to load. No connectivity listener is registered
            // in that case.
            session.setState(-1);
        }
    }
}
