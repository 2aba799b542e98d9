/*
 * Deferred call to the session's triggerSync, run by whichever executor receives it.
 */
package com.meldetec.rutando.jg.download;

class StartTask implements Runnable {

    final ProjectManager session;

    StartTask(ProjectManager session) {
        this.session = session;
    }

    @Override
    public void run() {
        session.triggerSync();
    }
}
