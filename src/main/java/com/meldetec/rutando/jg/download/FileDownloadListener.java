/*
 * Listens to the request that downloads a data update file. Progress goes to every
 * DownloadObserver only while manager.syncUpdate is set. Success marks the response to keep
 * partial data and queues ReloadRunnable on serverQueue to process the file. Failures either reset
 * the manager data or post a DelayedCheckRunnable on the main handler, which resends the same
 * request later.
 */
package com.meldetec.rutando.jg.download;

import android.util.Log;

import com.meldetec.library.extensions.ParamMap;
import com.meldetec.rutando.intro.AppSettings;
import com.meldetec.rutando.jg.download.guide.HttpRequest;
import com.meldetec.rutando.jg.download.guide.HttpResponse;
import com.meldetec.rutando.jg.download.guide.RequestListenerAdapter;

import java.io.File;

class FileDownloadListener extends RequestListenerAdapter {
    final ProjectManager manager;
    final File file;
    final int index;

    FileDownloadListener(ProjectManager manager, File file, int index) {
        this.manager = manager;
        this.file = file;
        this.index = index;
    }

    @Override
    public void onProgress(HttpRequest request, float step) {
        for (DownloadObserver observer : manager.listeners) {
            observer.onProgress(manager, step);
        }
    }

    @Override
    public boolean isProgressEnabled(HttpRequest request) {
        // Progress callbacks are requested only during a sync update, so onProgress stays silent
        // otherwise.
        return manager.syncUpdate;
    }

    @Override
    public void onError(HttpRequest request, int id, int subId, ParamMap params) {
        if (id == 4 || id == 3) {
            // Only id 4 removes the file. A failed delete is logged, and handling continues.
            if (id == 4 && file.exists() && !file.delete())
                Log.e("JGServerManger", "unable to delete file " + file.getAbsolutePath());
            if (id == 4 && subId == 3) {
                manager.resetData(true, true, true);
            } else {
                // The retry delay is 10000 ms during a sync update, else
                // AppSettings.timeoutMillis. The retry is dropped if the user has logged out by
                // then.
                manager.mainHandler.postDelayed(
                        new DelayedCheckRunnable(this, request),
                        manager.syncUpdate ? 10000L : AppSettings.timeoutMillis
                );
            }
        } else {
            // Unlike ExtractListener, every other id resets the data here. Id 6 first reports
            // progress step 0 at this listener's index.
            if (id == 6) {
                manager.dispatchProgress(0, index);
            }
            manager.resetData(true, true, false);
        }
    }

    @Override
    public void onSuccess(HttpRequest request, HttpResponse response) {
        response.setKeepPartial(true);
        manager.serverQueue.execute(new ReloadRunnable(this));
    }
}
