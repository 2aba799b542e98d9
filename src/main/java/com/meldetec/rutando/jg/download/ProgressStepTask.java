/*
 * Sets the GuideDownload's main progress to 1; ProgressTask does the same for extra progress, and
 * FullProgressTask for purchases progress.
 */
package com.meldetec.rutando.jg.download;

import com.meldetec.rutando.jg.download.guide.GuideDownload;

class ProgressStepTask implements Runnable {

    final ProjectManager session;
    final GuideDownload player;

    ProgressStepTask(ProjectManager session, GuideDownload player) {
        this.session = session;
        this.player = player;
    }

    @Override
    public void run() {
        player.setProgress(1);
    }

}
