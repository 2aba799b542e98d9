/*
 * Second step of PairListener's retry: resubmits the request held by the DelayedCheckTask that
 * queued this task.
 */
package com.meldetec.rutando.jg.download;

class RequestNotifyChainTask implements Runnable {

    final DelayedCheckTask task;

    RequestNotifyChainTask(DelayedCheckTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.holder.session.requestManager.submit(task.request);
    }
}
