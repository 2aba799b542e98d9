/*
 * DownloadCallback whose success starts the guide for its RouteItem.
 */
package com.meldetec.rutando.jg.download;

import com.meldetec.rutando.jg.content2.RouteItem;
import com.meldetec.rutando.jg.download.guide.HttpResponse;

class PauseGuideCallback extends ProjectManager.DownloadCallback {

    final ProjectManager session;

    PauseGuideCallback(ProjectManager session, RouteItem request) {
        // The qualified super call makes the session the enclosing instance of the inner
        // DownloadCallback class.
        session.super(request);
        this.session = session;
    }

    @Override
    public void onSuccess(HttpResponse result, RouteItem request) {
        session.startGuide(request);
    }
}
