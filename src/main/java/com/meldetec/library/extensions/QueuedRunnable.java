/*
 * Wraps a task for SerialExecutor: runs it at background thread priority and, in finally, has the
 * executor start the next queued task even if this one throws.
 */
package com.meldetec.library.extensions;

class QueuedRunnable implements Runnable {
    final SerialExecutor    executor;
    final Runnable          task;
    QueuedRunnable(SerialExecutor executor, Runnable runnable) {
        this.executor = executor;
        this.task = runnable;
    }
    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        try {
            task.run();
        } finally {
            executor.scheduleNext();
        }
    }
}
