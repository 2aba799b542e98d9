/*
 * Wraps a single string so that the session's redeemCode call can be deferred to whatever executor
 * runs this task.
 */
package com.meldetec.rutando.jg.download;

class ErrorMessageTask implements Runnable {

    final ProjectManager session;
    final String message;

    ErrorMessageTask(ProjectManager session, String message) {
        this.session = session;
        this.message = message;
    }

    @Override
    public void run() {
        // Redeems the stored code on the session.
        session.redeemCode(message);
    }
}
