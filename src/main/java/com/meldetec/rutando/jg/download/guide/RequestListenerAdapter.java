/*
 * Base listener whose progress and cancellation handlers do nothing and whose progress reporting
 * is off, leaving onSuccess and onError to subclasses.
 */
package com.meldetec.rutando.jg.download.guide;

public abstract class RequestListenerAdapter implements RequestListener {
    @Override
    public void onProgress(HttpRequest request, float progress) {

    }

    @Override
    public boolean isProgressEnabled(HttpRequest request) {
        return false;
    }

    @Override
    public void onCancelled(HttpRequest request) {

    }
}
