/*
 * Startup sequence: if the database fails to load, the state becomes -1. Otherwise it restores
 * saved state, decides whether a full sync is needed, records the network status and registers the
 * session for connectivity changes. It then either refreshes and sets state 3 or defers to
 * updateState.
 */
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
            // syncUpdate is true when the data could not be loaded, so a full download is needed.
            session.syncUpdate = !session.dataStore.update(true);
            session.networkState = session.requestManager.getStatus();
            session.requestManager.setConnectivityListener(session);
            if (!session.syncUpdate) {
                session.refreshSession(true, true);
                session.setState(3);
            } else {
                session.updateState();
            }

            // App info is requested after either branch, but only when remote access is enabled.
            if (AppSettings.remoteEnabled) {
                session.requestAppInfo();
            }
        } else {
            session.setState(-1);
        }
    }
}
