package com.meldetec.library.extensions.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class LruCacheTest {

    /** Weighted like the app's caches: sizeOf2 gives the weight, a negative value marks "in use". */
    static class WeightCache extends LruCache<String, Integer> {
        final List<String> removed = new ArrayList<>();

        WeightCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf2(String key, Integer value) {
            return Math.abs(value);
        }

        @Override
        protected boolean canRemove(String key, Integer value) {
            return value > 0;
        }

        @Override
        protected void entryRemoved(boolean evicted, String key, Integer oldValue, Integer newValue) {
            removed.add(key);
        }
    }

    /** Over budget, the least recently used removable entries go first, through the subclass's hooks. */
    @Test
    public void evictsLeastRecentlyUsedWithinTheBudget() {
        WeightCache cache = new WeightCache(10);
        cache.put("a", 4);
        cache.put("b", -4);
        cache.put("c", 2);
        cache.get2("a");
        cache.put("d", 3);

        // b is the eldest but in use, so c and then a go; the newest entry d stays.
        assertEquals("[c, a]", cache.removed.toString());
        assertNull(cache.get2("c"));
        assertNotNull(cache.get2("b"));
        assertEquals(7, cache.getSize());

        cache.trimAll();
        assertEquals(4, cache.getSize());
        cache.evictAll();
        assertEquals(0, cache.getSize());
    }

    /** The map cache drops exactly the entries its subclass says to drop. */
    @Test
    public void mapCacheRemovesMatchingEntries() {
        final List<String> removed = new ArrayList<>();
        MapCache<String, Integer> cache = new MapCache<String, Integer>(4) {
            @Override
            protected boolean shouldRemove(Integer value) {
                return value < 0;
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Integer oldValue, Integer newValue) {
                if (evicted) removed.add(key);
            }
        };
        cache.put("a", 1);
        cache.put("b", -1);
        cache.removeEntries(false);
        assertEquals("[b]", removed.toString());
        assertEquals(Integer.valueOf(1), cache.get("a"));
    }
}
