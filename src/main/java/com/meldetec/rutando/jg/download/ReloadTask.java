/*
 * Calls the session's processQueue when run, with the same effect as ProcessQueueTask.
 */
package com.meldetec.rutando.jg.download;

class ReloadTask implements Runnable {

    final ProjectManager session;

    ReloadTask(ProjectManager session) {
        this.session = session;
    }

    @Override
    public void run() {
        session.processQueue();
    }
}
