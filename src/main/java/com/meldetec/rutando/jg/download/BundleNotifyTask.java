/*
 * Runnable that hands its stored Bundle to the session's message manager, with code 0, when it is
 * run.
 */
package com.meldetec.rutando.jg.download;

import android.os.Bundle;

class BundleNotifyTask implements Runnable {
    final ProjectManager session;
    final Bundle bundle;

    BundleNotifyTask(ProjectManager session, Bundle bundle) {
        this.session = session;
        this.bundle = bundle;
    }

    @Override
    public void run() {
        this.session.messageManager.enqueue(0, this.bundle);
    }
}
