/*
 * Download callback for server tasks. On success it hands the route item and response to
 * applyRequestResult and does not check the result for null, unlike FileTaskCallback.
 */
package com.meldetec.rutando.jg.download;

import com.meldetec.rutando.jg.content2.RouteItem;
import com.meldetec.rutando.jg.download.guide.HttpResponse;

class ServerTaskCallback extends ProjectManager.DownloadCallback {
    final ProjectManager manager;

    ServerTaskCallback(ProjectManager manager, RouteItem request) {
        // The qualified super call supplies the enclosing ProjectManager that the inner
        // DownloadCallback requires.
        manager.super(request);
        this.manager = manager;
    }

    @Override
    public void onSuccess(HttpResponse result, RouteItem request) {
        manager.applyRequestResult(request, result);
    }
}
