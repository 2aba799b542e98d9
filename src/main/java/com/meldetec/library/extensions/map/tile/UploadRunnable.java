/*
 * Passes a DecodeRunnable's tile to its layer's uploadTexture when this runs from the GL view's
 * event queue.
 */
package com.meldetec.library.extensions.map.tile;

class UploadRunnable implements Runnable {

    final DecodeRunnable task;

    UploadRunnable(DecodeRunnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.layer.uploadTexture(task.tile);
    }
}
