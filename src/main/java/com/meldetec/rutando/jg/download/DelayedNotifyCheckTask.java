/*
 * Second step of the chain: submits the request held by DelayedNotifyCheckChainTask to the request
 * manager.
 */
package com.meldetec.rutando.jg.download;

class DelayedNotifyCheckTask implements Runnable {

    final DelayedNotifyCheckChainTask task;

    DelayedNotifyCheckTask(DelayedNotifyCheckChainTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.owner.manager.requestManager.submit(task.request);
    }
}
