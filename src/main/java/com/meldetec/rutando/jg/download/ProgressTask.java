/*
 * Sets the GuideDownload's extra progress to 1. ConnectCallback feeds the same setter with the map
 * download's intermediate values.
 */
package com.meldetec.rutando.jg.download;

import com.meldetec.rutando.jg.download.guide.GuideDownload;

class ProgressTask implements Runnable {

    final ProjectManager session;
    final GuideDownload player;

    ProgressTask(ProjectManager session, GuideDownload player) {
        this.session = session;
        this.player = player;
    }

    @Override
    public void run() {
        player.setExtraProgress(1);
    }

}
