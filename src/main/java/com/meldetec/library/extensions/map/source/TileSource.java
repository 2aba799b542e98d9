/*
 * Abstract tile provider that loads a cache entry's data, manages its open state and reports a
 * load priority for each entry.
 */
package com.meldetec.library.extensions.map.source;

import com.meldetec.library.extensions.map.cache.CacheEntry;

public abstract class TileSource {

    public abstract boolean loadTile(CacheEntry entry, int priority);

    public abstract boolean open();
    public abstract void close();
    public abstract int getLoadPriority(CacheEntry entry);
}
