/*
 * Deferred call that starts the session's data sync when the runnable is executed.
 */
package com.meldetec.rutando.jg.download;

class RefreshTask implements Runnable {

    final ProjectManager session;

    RefreshTask(ProjectManager session) {
        this.session = session;
    }

    @Override
    public void run() {
        session.startDataSync();
    }

}
