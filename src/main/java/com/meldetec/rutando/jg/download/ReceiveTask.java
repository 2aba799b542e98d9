package com.meldetec.rutando.jg.download;

import com.meldetec.rutando.jg.download.guide.HttpResponse;

class ReceiveTask implements Runnable {

    final RetryingListener handler;
    final HttpResponse result;

    ReceiveTask(RetryingListener handler, HttpResponse result) {
        this.handler = handler;
        this.result = result;
    }

    @Override
    public void run() {
        // Applies the redeemed purchases from the response. RetryingListener queues this on serverQueue.
        this.handler.session.applySync(result);
    }
}
