/*
 * Listener for a request that carries credentials. Failures of type 3, and of type 4 except codes
 * 11 and 12, resubmit the same request after 20000 ms. A success hands the response and the User
 * to applyDataResponse on the server queue.
 */
package com.meldetec.rutando.jg.download;

import com.meldetec.library.extensions.ParamMap;
import com.meldetec.rutando.jg.download.guide.HttpRequest;
import com.meldetec.rutando.jg.download.guide.HttpResponse;
import com.meldetec.rutando.jg.download.guide.RequestListenerAdapter;
import com.meldetec.rutando.jg.download.info.User;

class CredentialsListener extends RequestListenerAdapter {

    final ProjectManager session;
    final User credentials;

    CredentialsListener(ProjectManager session, User credentials) {
        this.session = session;
        this.credentials = credentials;
    }

    @Override
    public void onError(HttpRequest source, int type, int code, ParamMap errorMap) {
        boolean mustRetry = false;
        if (type == 4) {
            if (code != 11 && code != 12) {
                // Codes 14/15: retry with login and password instead of the user code
                if ((code == 14 || code == 15) && source.hasParam("user")) {
                    source.removeParam("user");
                    source.removeParam("cod");
                    source.addParam("login", credentials.getLogin());
                    source.addParam("pass", credentials.getGuestPass());

                }
                mustRetry = true;
            }
        } else if (type == 3) {
            mustRetry = true;
        }

        // Any type other than 3 or 4 leaves mustRetry false, so the request is dropped without
        // notice.
        if (mustRetry) {
            this.session.mainHandler.postDelayed(new DelayedNotifyRetryTask(this, source), 20000);
        }
    }

    @Override
    public void onSuccess(HttpRequest source, HttpResponse result) {
        this.session.serverQueue.execute(new DownloadResultTask(this, result));
    }
}
