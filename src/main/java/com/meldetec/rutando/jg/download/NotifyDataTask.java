/*
 * Tells every observer through onEnabled whether Wi-Fi is connected, calling isWifiConnected again
 * for each observer.
 */
package com.meldetec.rutando.jg.download;

class NotifyDataTask implements Runnable {

    final ProjectManager session;

    NotifyDataTask(ProjectManager session) {
        this.session = session;
    }

    @Override
    public void run() {
        for (DownloadObserver listener : this.session.listeners) {
            listener.onEnabled(this.session, this.session.isWifiConnected());
        }

    }
}
