/*
 * Second step of PostScheduleRunnable: on downloadQueue, it dispatches the callback's route item
 * through the manager's dispatchRequest.
 */
package com.meldetec.rutando.jg.download;

class ScheduleRunnable implements Runnable {
    final PostScheduleRunnable owner;

    ScheduleRunnable(PostScheduleRunnable owner) {
        this.owner = owner;
    }

    public void run() {
        owner.callback.manager.dispatchRequest(owner.callback.request);
    }
}
