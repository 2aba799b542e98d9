/*
 * Download callback for a route item's guide file. Progress goes straight to the GuideDownload
 * session. A non-null result attaches the file to the session and asks the manager to fetch the
 * guide.
 */
package com.meldetec.rutando.jg.download;

import com.meldetec.rutando.jg.content2.RouteItem;
import com.meldetec.rutando.jg.download.guide.GuideDownload;
import com.meldetec.rutando.jg.download.guide.HttpRequest;
import com.meldetec.rutando.jg.download.guide.HttpResponse;

import java.io.File;

class FileTaskCallback extends ProjectManager.DownloadCallback {
    final ProjectManager manager;
    final GuideDownload session;
    final File file;

    FileTaskCallback(ProjectManager manager, RouteItem request, GuideDownload session, File file) {
        // Qualified super call, needed because DownloadCallback is an inner class of
        // ProjectManager and requires an enclosing instance.
        manager.super(request);
        this.manager = manager;
        this.session = session;
        this.file = file;
    }

    @Override
    public void onProgress(HttpRequest request, float step) {
        session.setProgress(step);
    }

    @Override
    public boolean isProgressEnabled(HttpRequest request) {
        // Always true, so the session gets progress regardless of syncUpdate.
        return true;
    }

    @Override
    public void onSuccess(HttpResponse result, RouteItem request) {
        // A null result is ignored: no file is attached and no fetch is requested.
        if (result != null) {
            session.setFile(file);
            result.setKeepPartial(true);
            manager.requestGuideFetch(request);
        }
    }
}
