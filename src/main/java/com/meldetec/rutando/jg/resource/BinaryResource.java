/*
 * Keeps a resource's raw bytes. A database blob stays in data as it is, while an external file is
 * read into a buffer of the file's length. The bytes are shared with the data cache through an
 * entry weighed by their length.
 */
package com.meldetec.rutando.jg.resource;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Resource holding raw binary data
 */
public class BinaryResource extends CachedResource {

    public BinaryResource(ResourceKey value, boolean cacheable) {
        super(value, cacheable);
    }

    @Override
    protected void restoreFrom(ResourceCache.CacheEntry data) {
        this.data = ((BinaryEntry ) data).data;
    }

    @Override
    protected ResourceCache.CacheEntry createCacheEntry() {
        return data != null?new BinaryEntry(data): null;
    }

    @Override
    protected void decodeFile() {
        try {
            int fileSize = (int)file.length();
            data = new byte[fileSize];
            FileInputStream fis = new FileInputStream(file);
            // A single read call fills the buffer. A shorter count is only logged, and the buffer
            // is kept with its unread tail left as zeros.
            int actual = fis.read(data, 0, fileSize);
            if (actual != fileSize)
                Log.e("vSiguenza", value.toString()+" - inconsistent data read compared with fileSize");
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
            // A null buffer makes createCacheEntry return null, which turns caching off for this
            // resource in putInCache.
            data = null;
        }
    }

    private static class BinaryEntry extends ResourceCache.CacheEntry {
        private byte[] data;
        private boolean loaded;

        BinaryEntry(byte[] data) {
            this.data = data;
        }

        @Override
        protected void setLoaded(boolean data) {
            this.loaded = data;
        }

        @Override
        protected int sizeBytes() {
            // The weight is the byte count itself; for example, a 2048-byte file weighs 2048.
            return data.length;
        }

        @Override
        protected boolean isLoaded() {
            return loaded;
        }
    }
}
