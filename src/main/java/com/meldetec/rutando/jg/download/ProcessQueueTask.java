/*
 * Runs the session's processQueue when executed; ReloadTask makes the same call.
 */
package com.meldetec.rutando.jg.download;

class ProcessQueueTask implements Runnable {

    final ProjectManager session;

    ProcessQueueTask(ProjectManager session) {
        this.session = session;
    }

    @Override
    public void run() {
        session.processQueue();
    }
}
