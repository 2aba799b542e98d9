/*
 * Posted after a network failure; it re-dispatches the request, and if that fails or no dispatcher
 * is attached, reports error 5 and releases the request.
 */
package com.meldetec.rutando.jg.download.guide;

class RetryTask implements Runnable {
    final HttpRequest request;

    RetryTask(HttpRequest request)
    {
        this.request = request;
    }

    @Override
    public void run() {
        if (request.dispatcher==null || !request.dispatcher.tryDispatch(request))
        {
            if (request.listener!=null)
                request.listener.onError(request,5,0,null);
            request.release();
        }
    }
}
