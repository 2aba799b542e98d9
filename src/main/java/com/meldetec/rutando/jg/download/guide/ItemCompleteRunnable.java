/*
 * Carries one tile request and its response back to the callback's map download, which handles
 * them in onTileReceived together with the same callback.
 */
package com.meldetec.rutando.jg.download.guide;

class ItemCompleteRunnable implements Runnable {
    final GuideMapDownload.DownloadCallback owner;
    final HttpRequest request;
    final HttpResponse result;

    ItemCompleteRunnable(GuideMapDownload.DownloadCallback callback, HttpRequest httpRequest, HttpResponse httpResponse) {
        owner = callback;
        request = httpRequest;
        result = httpResponse;
    }

    public void run() {
        owner.mapDownload.onTileReceived(request, result, owner);
    }
}
