/*
 * Runs submitted tasks one at a time, in submission order, on AsyncTask.THREAD_POOL_EXECUTOR.
 * execute queues a task and starts it only when none is current. Each QueuedRunnable calls
 * scheduleNext when it finishes, which starts the next task or leaves current null so the next
 * execute restarts the chain. name appears only in log messages.
 */
package com.meldetec.library.extensions;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public class SerialExecutor implements Executor {
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    private String name;
    private Runnable current;
    private boolean shutdown = false;

    public SerialExecutor(String name) {
        this.name = name;
    }

    final synchronized void scheduleNext() {
        if ((current = tasks.poll()) != null) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new QueuedRunnable(this, current));
        }
    }

    @Override
    public synchronized void execute(final Runnable runnable) {
        if (shutdown) {
            Log.e("JGQueueExecutor", "can't execute runnable because "+ name + " is closed");
        } else  if (runnable == null) {
            Log.e("JGQueueExecutor", "try to execute null runnable in "+ name);
        } else {
            tasks.offer(runnable);
            if (current == null) {
                scheduleNext();
            }
        }
    }
}
