/*
 * Listener that passes a successful response to applyAppInfo. Failures of type 3 or 4 resubmit the
 * request after a delay, and failures of any other type are dropped.
 */
package com.meldetec.rutando.jg.download;

import com.meldetec.library.extensions.ParamMap;
import com.meldetec.rutando.jg.download.guide.HttpRequest;
import com.meldetec.rutando.jg.download.guide.HttpResponse;
import com.meldetec.rutando.jg.download.guide.RequestListenerAdapter;

class ErrorListener extends RequestListenerAdapter {

    final ProjectManager session;

    ErrorListener(ProjectManager session) {
        this.session = session;
    }

    @Override
    public void onError(HttpRequest source, int type, int code, ParamMap errorMap) {
        if (type == 4 || type == 3) {
            // Codes 408/409 retry soon; otherwise wait longer once an install id exists
            long retryTime = code != 408 && code != 409 ? (session.hasInstallId ? 120000L : 2000L) : 5000L;
            session.mainHandler.postDelayed(new DelayedRetryTask(this, source), retryTime);
        }
    }

    @Override
    public void onSuccess(HttpRequest source, HttpResponse result) {
        this.session.applyAppInfo(result);
    }
}
