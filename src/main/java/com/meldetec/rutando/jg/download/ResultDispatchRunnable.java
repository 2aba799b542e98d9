/*
 * Delivers an HTTP response to a DownloadCallback as a deferred task, passing the callback's own
 * request as the route item. The result may be null, which FileTaskCallback ignores.
 */
package com.meldetec.rutando.jg.download;

import com.meldetec.rutando.jg.download.guide.HttpResponse;

class ResultDispatchRunnable implements Runnable {

    final ProjectManager.DownloadCallback task;
    final HttpResponse result;

    ResultDispatchRunnable(ProjectManager.DownloadCallback task, HttpResponse result){
        this.task = task;
        this.result = result;
    }
    public void run() {
        task.onSuccess(result, task.request);
    }
}
