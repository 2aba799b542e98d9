/*
 * Runs on the download queue and fetches guide info for the owning callback's request.
 */
package com.meldetec.rutando.jg.download;

class ConnectTask implements Runnable {

    final ConnectCallback owner;

    ConnectTask(ConnectCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.session.fetchGuideInfo(owner.request);
    }
}
