/*
 * Wraps a HashMap behind the instance lock and hands removal decisions and notifications to
 * overridable hooks: put reports each write to entryRemoved, and removeEntries asks shouldRemove
 * which values to drop. Both base hooks throw NullPointerException, so put and removeEntries only
 * complete once a subclass overrides them.
 */
package com.meldetec.library.extensions.cache;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MapCache<K, V> {
    private final HashMap<K, V> map;

    public MapCache(int initialCapacity) {
        this.map = new HashMap<K, V>(initialCapacity, 0.75f);
    }

    public final V put(K key, V value) {
        if (key == null || value == null) {
            throw new NullPointerException("key == null || value == null");
        }
        V previous;
        synchronized (this) {
            previous = map.put(key, value);
        }

        // This runs outside the lock and after every put, so previous is null here when the key
        // was new.
        entryRemoved(false, key, previous, value);
        return previous;
    }

    public synchronized Collection<V> values() {
        return this.map.values();
    }

    synchronized public void removeEntries(boolean force) {
        Iterator<Map.Entry<K,V>> iterator = this.map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<K,V> remove = iterator.next();
            // With force set, every entry is dropped without consulting shouldRemove; removing
            // through the iterator lets the loop go on while the map shrinks.
            if (force || shouldRemove(remove.getValue())) {
                iterator.remove();
                // Unlike the call in put, this callback runs while the lock is still held.
                entryRemoved(true, remove.getKey(), remove.getValue(), null);
            }
        }
    }

    protected void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {
        throw new NullPointerException();
    }

    protected boolean shouldRemove(V value) {
        throw new NullPointerException();
    }

    /**
     * Returns the value for {@code key} if it exists in the cache.
     */
    public final V get(K key) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }
        V mapValue;
        synchronized (this) {
            mapValue = map.get(key);
        }
        return mapValue;
    }

}
