/*
 * Listener for the request that returns a guide's map and package URLs. On success, both URLs are
 * resolved and passed, with the request manager and the player's connection, to the
 * GuideMapDownload to start. A type 4 failure posts error 10004 for the RouteItem. Any other
 * failure resubmits the same request after 60000 ms.
 */
package com.meldetec.rutando.jg.download;

import com.meldetec.library.extensions.ParamMap;
import com.meldetec.rutando.jg.content2.RouteItem;
import com.meldetec.rutando.jg.download.guide.GuideDownload;
import com.meldetec.rutando.jg.download.guide.GuideMapDownload;
import com.meldetec.rutando.jg.download.guide.HttpRequest;
import com.meldetec.rutando.jg.download.guide.HttpResponse;
import com.meldetec.rutando.jg.download.guide.RequestListenerAdapter;

class LoginListener extends RequestListenerAdapter {

    final ProjectManager session;
    final GuideMapDownload listener;
    final GuideDownload player;
    final RouteItem request;

    LoginListener(ProjectManager session, GuideMapDownload listener, GuideDownload player, RouteItem request) {
        this.session = session;
        this.listener = listener;
        this.player = player;
        this.request = request;
    }

    @Override
    public void onError(HttpRequest source, int type, int code, ParamMap errorMap) {
        if (type == 4) {
            this.session.postError(this.request, 10004);
        } else {
            this.session.mainHandler.postDelayed(new DelayedNotifyTask(this, source), 60000L);
        }
    }


    @Override
    public void onSuccess(HttpRequest source, HttpResponse result) {
        // A missing urlMap is resolved from an empty string, while a missing urlPackage passes
        // null to resolveUrl.
        this.listener.startDownload(
            this.session.requestManager.resolveUrl(result.getString("urlMap", "")),
            this.session.requestManager.resolveUrl(result.getString("urlPackage", null)),
            this.session.requestManager,
            player.getConnection(),
            2
        );
    }
}
