package com.meldetec.library.extensions.cache;

import java.util.HashMap;
import java.util.Locale;

/**
 * Least-recently-used cache. Entries form a doubly linked list from head (most recently used) to
 * tail (eldest), and the map finds them by key. Every put adds an entry to both, and every removal
 * takes it out of both.
 */
public class LruCache<K, V> {
    private final HashMap<K, Entry<K,V>> map;

    /** Size of this cache in units. Not necessarily the number of elements. */
    private int size;
    private int maxSize;

    private int putCount;
    private int evictionCount;
    private int hitCount;
    private int missCount;

    private Entry<K, V> head;
    private Entry<K, V> tail;

    protected static class Entry<K, V> {
        Entry<K, V> next;
        Entry<K, V> prev;
        private V value;
        private K key;

        public Entry(K key, V value) {
            this.value = value;
            this.key = key;
        }

        @Override public boolean equals(Object rhs) {
            return value != null && value.equals(rhs);
        }

        @Override public int hashCode() {
            return value.hashCode();
        }
    }

    /**
     * Creates a new LRU cache.
     *
     * @param maxSize for caches that do not override {@link #sizeOf2}, this is
     *     the maximum number of entries in the cache. For all other caches,
     *     this is the maximum sum of the sizes of the entries in this cache.
     */
    public LruCache(int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        this.maxSize = maxSize;
        // The initial capacity is 0, so the map allocates its table on the first put.
        this.map = new HashMap<K, Entry<K,V>>(0, 0.75f);
        head = null;
        tail = null;
    }

    private void moveToHead(Entry<K,V> entry) {
        // If the entry is already the head, there is nothing to reorder.
        if (entry == head) return;
        unlink(entry);
        addToHead(entry);
    }

    private void addToHead(Entry<K,V> entry) {
        // When the list is empty, the new entry is also the tail.
        if (head != null) {
            head.prev = entry;
        } else {
            tail = entry;
        }
        entry.next = head;
        entry.prev = null;
        head = entry;
    }

    /**
     * Detaches the entry and fixes head or tail when it was at an end. Its links are cleared so
     * addToHead can reuse it.
     */
    private void unlink(Entry<K,V> entry) {
        if (entry.prev != null) {
            entry.prev.next = entry.next;
        } else {
            head = entry.next;
        }
        if (entry.next != null) {
            entry.next.prev = entry.prev;
        } else {
            tail = entry.prev;
        }
        entry.next = null;
        entry.prev = null;
    }

    /**
     * Evicts the eldest removable entries until the size has dropped by at least {@code bytes} units.
     * @param bytes units to free
     * @return units actually freed
     */
    synchronized public int evictBytes(int bytes) {
        int oldSize = size;
        // The target can be negative. With size 10 and bytes 4 the target is 6. With bytes 15 the
        // target is -5, which evicts every removable entry, including zero-sized ones.
        trimToSize(oldSize - bytes, false);
        // The result can be less than bytes when canRemove refuses some entries. It can be more
        // when a single entry is larger than what was asked.
        return oldSize - size;
    }

    /**
     * Returns the value for {@code key} if it exists in the cache. If a value
     * was returned, it is moved to the head of the queue. This returns null if
     * a value is not cached.
     */
    public final V get2(K key) {
        // Null keys are rejected before locking, matching the rule that put enforces.
        if (key == null) {
            throw new NullPointerException("key == null");
        }
        synchronized (this) {
            Entry<K, V> entry = map.get(key);
            if (entry != null) {
                // A hit makes the entry the newest, so it is evicted last.
                moveToHead(entry);
                hitCount++;
                return entry.value;
            }
            missCount++;
            return null;
        }
    }

    public final void evictAll() {
        // force ignores canRemove, and the -1 target also clears zero-sized entries.
        trimToSize(-1, true);
    }

    /**
     * Remove the eldest entries until the total of remaining entries is at
     * or below the requested size.
     *
     * @param maxSize the maximum size of the cache before returning. May be -1
     *            to evict even 0-sized elements.
     */
    protected synchronized void trimToSize(int maxSize, boolean force) {
        // Walks from the eldest entry towards the head.
        Entry<K,V> toEvict = tail;
        if (toEvict == null) return;
        while (size > maxSize) {
            Entry<K,V> remove = toEvict;
            // prev is read before unlink, which nulls it.
            toEvict = remove.prev;
            if (force || canRemove(remove.key, remove.value)) {
                map.remove(remove.key);
                unlink(remove);
                size -= sizeOf2(remove.key, remove.value);
                evictionCount++;
                entryRemoved(true, remove.key, remove.value, null);
            }
            // Stops at the start of the list even if size is still above the target because
            // canRemove refused some entries.
            if (toEvict == null) break;
        }
        // Catches sizeOf2 returning different values for the same entry over its lifetime.
        if (size < 0 || (map.isEmpty() && size != 0)) {
            throw new IllegalStateException(getClass().getName()
                    + ".sizeOf() is reporting inconsistent results!");
        }
    }

    protected void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {
        throw new NullPointerException();
    }

    protected boolean canRemove(K key, V value) {
        return true;
    }

    /**
     * Like evictAll, but canRemove is honoured. Returns the units freed.
     */
    public final int trimAll() {
        int oldSize = size;
        trimToSize(-1, false);
        return oldSize - size;
    }

    /**
     * Caches {@code value} for {@code key}. The value is moved to the head of
     * the queue.
     *
     * @return the previous value mapped by {@code key}.
     */
    public final V put(K key, V value) {
        if (key == null || value == null) {
            throw new NullPointerException("key == null || value == null");
        }
        V previous = null;
        Entry<K, V> entry = new Entry<K, V>(key, value);
        synchronized (this) {
            putCount++;
            // The new size is added before the replaced one is subtracted. Replacing an entry of
            // size 3 with one of size 5 changes size by +2.
            size += sizeOf2(key, value);
            Entry<K, V> mapValue = map.put(key, entry);
            if (mapValue != null) {
                unlink(mapValue);
                previous = mapValue.value;
                size -= sizeOf2(key, previous);
            }
            addToHead(entry);
        }

        // Called outside the lock, and only when a key was replaced.
        if (previous != null) {
            entryRemoved(false, key, previous, value);
        }

        // The new entry is at the head, so it is the last one this trim would evict.
        trimToSize(maxSize, false);
        return previous;
    }

    public void resize(int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        boolean shrinked = false;
        synchronized (this) {
            // Only a smaller limit triggers a trim. Growing just raises the limit.
            if (maxSize < this.maxSize) shrinked = true;
            this.maxSize = maxSize;
        }
        if (shrinked) {
            trimToSize(maxSize, false);
        }
    }

    /**
     * Returns the maximum size of the cache, in units. Note units and size meaning is generic, not count of items
     * and not bytes
     */
    public final synchronized int getMaxSize() {
        return maxSize;
    }

    /**
     * Returns the size of the entry for {@code key} and {@code value} in
     * user-defined unit.  The default implementation returns
     * 1 so that size is the number of entries and max size is the maximum
     * number of entries.
     *
     * <p>An entry's size must not change while it is in the cache.
     */
    protected int sizeOf2(K key, V value) {
        return 1;
    }

    /**
     * For caches that do not override {@link #sizeOf2}, this returns the number
     * of entries in the cache. For all other caches, this returns the sum of
     * the sizes of the entries in this cache.
     */
    public synchronized final int getSize() {
        return size;
    }

    @Override public synchronized final String toString() {
        int accesses = hitCount + missCount;
        // Integer percentage, truncated: 2 hits out of 3 accesses gives 66.
        int hitPercent = accesses != 0 ? (100 * hitCount / accesses) : 0;
        return String.format(Locale.ENGLISH, "JGLruCache[maxSize=%d,hits=%d,misses=%d,hitRate=%d%%]",
                maxSize, hitCount, missCount, hitPercent);
    }
}
