/*
 * DownloadCallback whose success resumes the guide for its RouteItem. Like PauseGuideCallback, it
 * acts whether or not the response is null.
 */
package com.meldetec.rutando.jg.download;

import com.meldetec.rutando.jg.content2.RouteItem;
import com.meldetec.rutando.jg.download.guide.HttpResponse;

class ResumeGuideCallback extends ProjectManager.DownloadCallback {

    final ProjectManager session;

    ResumeGuideCallback(ProjectManager session, RouteItem request) {
        session.super(request);
        this.session = session;
    }

    @Override
    public void onSuccess(HttpResponse result, RouteItem request) {
        session.resumeGuide(request);
    }

}
