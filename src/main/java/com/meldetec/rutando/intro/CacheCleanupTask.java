package com.meldetec.rutando.intro;

import com.meldetec.rutando.intro.JGUtilManager.MemoryManager;

/** Liberación de la memoria de imágenes, usada en el modo LOCAL. */
final class CacheCleanupTask implements Runnable {
    /**
     * Frees every image tracked by the shared MemoryManager instance.
     */
    @Override
    public void run() {
        MemoryManager.getInstance().recycleAll();
    }
}
