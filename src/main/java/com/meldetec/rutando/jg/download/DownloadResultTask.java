/*
 * Queued on the server queue by CredentialsListener after a successful request. It passes the
 * response, together with the listener's User, to applyDataResponse.
 */
package com.meldetec.rutando.jg.download;

import com.meldetec.rutando.jg.download.guide.HttpResponse;

class DownloadResultTask implements Runnable {

    final CredentialsListener handler;
    final HttpResponse result;

    DownloadResultTask(CredentialsListener handler, HttpResponse result) {
        this.handler = handler;
        this.result = result;
    }

    @Override
    public void run() {
        this.handler.session.applyDataResponse(this.result, this.handler.credentials);
    }
}
