/*
 * Reads the download code from the server response. A missing code schedules a retry of the same
 * request. A present code is saved with its size and version flag, and then the news download
 * resumes.
 */
package com.meldetec.rutando.jg.download;

import com.meldetec.rutando.jg.download.guide.HttpRequest;
import com.meldetec.rutando.jg.download.guide.HttpResponse;

class NewsCodeRunnable implements Runnable {
    final NewsCodeListener owner;
    final HttpResponse response;
    final HttpRequest request;
    NewsCodeRunnable(NewsCodeListener owner, HttpResponse response, HttpRequest request) {
        this.owner = owner;
        this.response = response;
        this.request = request;
    }
    public void run() {
        String code = response.getString("codDescarga", "@");
        // "@" is the getString fallback, so it marks a response without codDescarga. The retry
        // runs on the main handler after 10000 ms.
        if (code.equals("@")) {
            owner.manager.mainHandler.postDelayed(new ObserverRetryRunnable(this), 10000);
        } else {
            // apply() writes to disk asynchronously but updates the in-memory prefs at once, so
            // resumeNewsDownload already sees the code, the size (default 0) and the full-version
            // flag (default true).
            owner.prefs.edit().putString("newsDownloadCode", code).putInt(
                    "newsDownloadSize", response.getInt("tamDescarga", 0)
            ).putBoolean(
                    "newsFullVersion", response.getBoolean("isFullVersion", true)
            ).apply();
            owner.manager.resumeNewsDownload(owner.prefs);
        }
    }
}
