/*
 * Sets the GuideDownload's purchases progress back to 0, undoing the value of 1 that
 * FullProgressTask sets through the same setter.
 */
package com.meldetec.rutando.jg.download;

import com.meldetec.rutando.jg.download.guide.GuideDownload;

class ResetProgressTask implements Runnable {

    final ProjectManager session;
    final GuideDownload player;

    ResetProgressTask(ProjectManager session, GuideDownload player) {
        this.session = session;
        this.player = player;
    }

    @Override
    public void run() {
        player.setPurchasesProgress(0);
    }
}
