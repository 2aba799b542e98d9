/*
 * Handles a response that should carry a download code. Without codDescarga, the check is repeated
 * after 10000 ms through DelayedRetryCheckTask. Otherwise the code, size and full-version flag are
 * saved to the listener's preferences, and the manager resumes the data download from them.
 */
package com.meldetec.rutando.jg.download;

import android.content.SharedPreferences;

import com.meldetec.rutando.jg.download.guide.HttpRequest;
import com.meldetec.rutando.jg.download.guide.HttpResponse;

class SaveDownloadTask implements Runnable {

    final RetryDownloadListener owner;
    final HttpResponse result;
    final HttpRequest request;

    SaveDownloadTask(RetryDownloadListener owner, HttpResponse result, HttpRequest request) {
        this.owner = owner;
        this.result = result;
        this.request = request;
    }

    @Override
    public void run() {
        // The "@" default marks an absent key, so a missing codDescarga takes the retry path.
        if (this.result.getString("codDescarga", "@").equals("@")) {
            this.owner.manager.mainHandler.postDelayed(new DelayedRetryCheckTask(this), 10000L);
        } else {
            SharedPreferences.Editor editor = this.owner.prefs.edit();
            editor.putString("dataDownloadCode", this.result.getString("codDescarga", ""));
            editor.putInt("dataDownloadSize", this.result.getInt("tamDescarga", 0));
            editor.putBoolean("dataFullVersion", this.result.getBoolean("isFullVersion", true));
            // apply updates the in-memory preferences at once, so resumeDataDownload sees the new
            // values.
            editor.apply();
            this.owner.manager.resumeDataDownload(this.owner.prefs);
        }
    }
}
