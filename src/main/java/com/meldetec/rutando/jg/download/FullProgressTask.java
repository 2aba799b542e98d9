/*
 * Sets the GuideDownload's purchases progress to 1 when run; ResetProgressTask sets the same value
 * back to 0.
 */
package com.meldetec.rutando.jg.download;

import com.meldetec.rutando.jg.download.guide.GuideDownload;

class FullProgressTask implements Runnable {

    final ProjectManager session;
    final GuideDownload player;

    FullProgressTask(ProjectManager session, GuideDownload player) {
        this.session = session;
        this.player = player;
    }

    @Override
    public void run() {
        player.setPurchasesProgress(1);
    }
}
