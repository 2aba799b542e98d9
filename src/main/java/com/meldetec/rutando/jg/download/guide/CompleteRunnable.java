/*
 * Hands a package request's outcome to the callback's map download: a null response makes it
 * prepare the tile range, and any other response is passed with its request to onPackageReceived.
 */
package com.meldetec.rutando.jg.download.guide;

class CompleteRunnable implements Runnable {
    final GuideMapDownload.ProgressCallback owner;
    final HttpResponse result;
    final HttpRequest request;

    CompleteRunnable(GuideMapDownload.ProgressCallback callback, HttpResponse httpResponse, HttpRequest httpRequest) {
        owner = callback;
        result = httpResponse;
        request = httpRequest;
    }

    public void run() {
        if(result == null)
            owner.mapDownload.prepareTileRange();
        else
            owner.mapDownload.onPackageReceived(request, result);
    }
}
