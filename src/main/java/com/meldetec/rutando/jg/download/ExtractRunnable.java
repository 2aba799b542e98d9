package com.meldetec.rutando.jg.download;

class ExtractRunnable implements Runnable {
    final ExtractListener owner;
    ExtractRunnable(ExtractListener owner) {
        this.owner = owner;
    }

    /**
     * Installs the downloaded news database under the listener's name, on serverQueue.
     */
    public void run() {
        owner.manager.processNewsUpdate(owner.file, owner.name);
    }
}
