/*
 * Listener with a shared budget of three attempts. A success hands the response to applySync on
 * the server queue. Type 4 errors report codes 43 to 46 as guide updates and then stop. Type 3
 * failures resubmit after 2000 ms while the budget lasts.
 */
package com.meldetec.rutando.jg.download;

import com.meldetec.library.extensions.ParamMap;
import com.meldetec.rutando.jg.download.guide.HttpRequest;
import com.meldetec.rutando.jg.download.guide.HttpResponse;
import com.meldetec.rutando.jg.download.guide.RequestListenerAdapter;

class RetryingListener extends RequestListenerAdapter {
    final ProjectManager session;
    /**
     * Decremented on every error, type 4 included, and never reset. The first error leaves 2 and
     * the second leaves 1, so both are retried; the third reaches 0, and the listener stops.
     */
    private int retries = 3;

    RetryingListener(ProjectManager session) {
        this.session = session;
    }

    @Override
    public void onError(HttpRequest source, int type, int code, ParamMap errorMap) {
        this.retries--;
        boolean mustRetry = this.retries > 0;
        if (type == 4) {
            // Server errors 43-46 map to guide update states 1-4; server errors are never retried
            switch (code) {
            case 43:
                this.session.postGuideUpdate(1, errorMap);
                return;
            case 44:
                this.session.postGuideUpdate(2, errorMap);
                return;
            case 45:
                this.session.postGuideUpdate(3, errorMap);
                return;
            case 46:
                this.session.postGuideUpdate(4, errorMap);
                return;
            default:
                break;
            }
            return;
        } else if (mustRetry) {
            // Only type 3 keeps the retry; a failure of any other type is dropped even when budget
            // remains.
            mustRetry = type == 3;
        }
        if (mustRetry) {
            this.session.mainHandler.postDelayed(new RequestNotifyTask(this, source), 2000L);
        }
    }

    @Override
    public void onSuccess(HttpRequest source, HttpResponse result) {
        this.session.serverQueue.execute(new ReceiveTask(this, result));
    }
}
