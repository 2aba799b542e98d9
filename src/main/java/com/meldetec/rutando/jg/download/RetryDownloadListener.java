/*
 * Handles a download request tied to a SharedPreferences instance. Success hands the response and
 * request to SaveDownloadTask on serverQueue. Errors follow FileDownloadListener's scheme but
 * touch no file.
 */
package com.meldetec.rutando.jg.download;

import android.content.SharedPreferences;

import com.meldetec.library.extensions.ParamMap;
import com.meldetec.rutando.intro.AppSettings;
import com.meldetec.rutando.jg.download.guide.HttpRequest;
import com.meldetec.rutando.jg.download.guide.HttpResponse;
import com.meldetec.rutando.jg.download.guide.RequestListenerAdapter;

class RetryDownloadListener extends RequestListenerAdapter {
    final ProjectManager manager;
    final SharedPreferences prefs;

    RetryDownloadListener(ProjectManager manager, SharedPreferences prefs) {
        this.manager = manager;
        this.prefs = prefs;
    }

    @Override
    public void onError(HttpRequest request, int id, int subId, ParamMap params) {
        if (id == 4 || id == 3) {
            // Id 4 with subId 3 resets with the third flag true. Any other id 3 or 4 error
            // schedules a delayed retry task on the main handler.
            if (id == 4 && subId == 3) {
                manager.resetData(true, true, true);
            } else {
                // The delay is 10000 ms during a sync update, otherwise AppSettings.timeoutMillis.
                manager.mainHandler.postDelayed(
                        new DelayedNotifyCheckChainTask(this, request),
                        manager.syncUpdate ? 10000L : AppSettings.timeoutMillis
                );
            }
        } else {
            // Every other id resets the data without a retry.
            manager.resetData(true, true, false);
        }
    }

    @Override
    public void onSuccess(HttpRequest request, HttpResponse response) {
        manager.serverQueue.execute(new SaveDownloadTask(this, response, request));
    }
}
