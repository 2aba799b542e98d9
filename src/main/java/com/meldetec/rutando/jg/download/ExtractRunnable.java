package com.meldetec.rutando.jg.download;

class ExtractRunnable implements Runnable {
    final ExtractListener owner;
    ExtractRunnable(ExtractListener owner) {
        this.owner = owner;
    }

    /**
     * Extracts the downloaded archive under the listener's name, on serverQueue.
     */
    public void run() {
        ProjectManager.extractArchive(owner.manager, owner.file, owner.name);
    }
}
