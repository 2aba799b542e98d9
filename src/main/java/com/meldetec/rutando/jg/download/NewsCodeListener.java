/*
 * Handles the request for a news download code. Any error, whatever its id, resets the manager
 * data. Success hands the response and request to NewsCodeRunnable on serverQueue.
 */
package com.meldetec.rutando.jg.download;

import android.content.SharedPreferences;

import com.meldetec.library.extensions.ParamMap;
import com.meldetec.rutando.jg.download.guide.HttpRequest;
import com.meldetec.rutando.jg.download.guide.HttpResponse;
import com.meldetec.rutando.jg.download.guide.RequestListenerAdapter;

class NewsCodeListener extends RequestListenerAdapter {
    final ProjectManager manager;
    final SharedPreferences prefs;

    NewsCodeListener(ProjectManager manager, SharedPreferences prefs) {
        this.manager = manager;
        this.prefs = prefs;
    }

    @Override
    public void onError(HttpRequest request, int id, int subId, ParamMap params) {
        manager.resetData(true, true, false);
    }

    @Override
    public void onSuccess(HttpRequest request, HttpResponse response) {
        // The request is passed along so a retry can resubmit it unchanged.
        manager.serverQueue.execute(new NewsCodeRunnable(this, response, request));
    }
}
