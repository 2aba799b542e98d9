/*
 * Moves a download callback's request onto the manager's download queue, where ScheduleRunnable
 * passes it to dispatchRequest.
 */
package com.meldetec.rutando.jg.download;

class PostScheduleRunnable implements Runnable {
    final ProjectManager.DownloadCallback callback;

    PostScheduleRunnable(ProjectManager.DownloadCallback callback) {
        this.callback = callback;
    }

    public void run() {
        callback.manager.downloadQueue.execute(new ScheduleRunnable(this));
    }
}
