/*
 * Listener for a request tied to a Pair whose first element must be a Long. On success, the
 * response and that Long go to applyVersionInfo on the server queue. Any failure, whatever its
 * type or code, is retried after AppSettings.timeoutMillis, as long as the session is still logged
 * in.
 */
package com.meldetec.rutando.jg.download;

import android.util.Pair;

import com.meldetec.library.extensions.ParamMap;
import com.meldetec.rutando.intro.AppSettings;
import com.meldetec.rutando.jg.download.guide.HttpRequest;
import com.meldetec.rutando.jg.download.guide.HttpResponse;
import com.meldetec.rutando.jg.download.guide.RequestListenerAdapter;

class PairListener extends RequestListenerAdapter {

    final ProjectManager session;
    final Pair pair;

    PairListener(ProjectManager session, Pair pair) {
        this.session = session;
        this.pair = pair;
    }

    @Override
    public void onError(HttpRequest source, int type, int code, ParamMap errorMap) {
        this.session.mainHandler.postDelayed(new DelayedCheckTask(this, source), AppSettings.timeoutMillis);
    }

    @Override
    public void onSuccess(HttpRequest source, HttpResponse result) {
        this.session.serverQueue.execute(new ResultDispatchTask(this, result));
    }
}
