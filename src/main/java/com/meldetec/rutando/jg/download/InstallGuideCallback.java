/*
 * DownloadCallback bound to a RouteItem that installs the finished guide once the download
 * succeeds. A null response is ignored, and the guide is not installed.
 */
package com.meldetec.rutando.jg.download;

import com.meldetec.rutando.jg.content2.RouteItem;
import com.meldetec.rutando.jg.download.guide.HttpResponse;

class InstallGuideCallback extends ProjectManager.DownloadCallback {

    final ProjectManager session;

    InstallGuideCallback(ProjectManager session, RouteItem request) {
        session.super(request);
        this.session = session;
    }

    @Override
    public void onSuccess(HttpResponse result, RouteItem request) {
        if (result != null) {
            session.installFinishedGuide(request);
        }
    }
}
