/*
 * Listens to a guide map download on behalf of one RouteItem. An update queues a fresh guide info
 * fetch on the download queue. Progress values are copied onto the GuideDownload's extra progress.
 * Any status other than 1 is reported to the session as error 10004 for the request.
 */
package com.meldetec.rutando.jg.download;

import com.meldetec.rutando.jg.content2.RouteItem;
import com.meldetec.rutando.jg.download.guide.DownloadListener;
import com.meldetec.rutando.jg.download.guide.GuideDownload;
import com.meldetec.rutando.jg.download.guide.GuideMapDownload;

class ConnectCallback implements DownloadListener {

    final ProjectManager session;
    final GuideDownload player;
    final RouteItem request;

    ConnectCallback(ProjectManager session, GuideDownload player, RouteItem request) {
        this.session = session;
        this.player = player;
        this.request = request;
    }

    @Override
    public void onUpdated(GuideMapDownload task) {
        session.downloadQueue.execute(new ConnectTask(ConnectCallback.this));
    }

    @Override
    public void onProgressChanged(GuideMapDownload task, float v) {
        this.player.setExtraProgress(v);
    }

    @Override
    public void onStatusChanged(GuideMapDownload task, int status) {
        if (status != 1) {
            this.session.handleRequestError(this.request, 10004);
        }
    }
}
