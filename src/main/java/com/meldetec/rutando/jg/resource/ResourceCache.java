package com.meldetec.rutando.jg.resource;

import com.meldetec.library.extensions.cache.LruCache;

/**
 * Class to manage caches easier
 */
public class ResourceCache extends LruCache<ResourceKey, ResourceCache.CacheEntry> {

    public ResourceCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected void entryRemoved(boolean evicted, ResourceKey key, CacheEntry oldValue, CacheEntry newValue) {
        // Called on both eviction and replacement, so the displaced entry frees its contents
        // either way.
        if(oldValue != null)
            oldValue.release();
    }

    @Override
    protected boolean canRemove(ResourceKey key, CacheEntry value) {
        // entries can be removed once their resource has given them up
        return value.isLoaded();
    }

    @Override
    protected int sizeOf2(ResourceKey key, CacheEntry value) {
        // Cache sizes are the sum of the entries' own sizeBytes estimates.
        return value.sizeBytes();
    }
    /**
     * Defaults give size 0 and an entry that may always be removed. Subclasses override these.
     */
    public static abstract class CacheEntry {
        // release data , once is sure that resource is not reachable
        protected void release() {  }
        // mark whether the owning resource has given up this entry
        protected void setLoaded(boolean data) {  }
        // measured size of entry in bytes
        protected int sizeBytes() { return 0; }
        // whether the entry may be removed from the cache
        protected boolean isLoaded() { return true; }
    }
}
