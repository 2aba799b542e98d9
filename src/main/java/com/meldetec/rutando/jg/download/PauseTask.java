/*
 * Deferred call to the session's checkServer, run by whichever queue or handler receives it.
 */
package com.meldetec.rutando.jg.download;

class PauseTask implements Runnable {

    final ProjectManager session;

    PauseTask(ProjectManager session) {
        this.session = session;
    }

    @Override
    public void run() {
        session.checkServer();
    }
}
