/*
 * Base class for a resource kept in numbered levels with reference counts. retainCount counts a
 * retain per level, or only in total when there are no levels, sets the level's bit in levelMask
 * and reports whether it was the first retain; freeLevel reverses this and reports when a level
 * reaches zero. totalRetains feeds isShareable, which Registry returns from shouldRemove. Static
 * helpers release whole lists or maps, and loadItem and queueIfUnloaded help subclasses load their
 * CachedResource parts.
 */
package com.meldetec.rutando.jg.resource2;

import android.util.Log;

import com.meldetec.library.extensions.cache.MapCache;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.jg.resource.CachedResource;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class ResourceHolder<T> implements Retainable, Listener
{
    public static class Registry<K, T extends ResourceHolder<K>> extends MapCache<K,T>
    {
        public Registry(int maxItems)
        {
            super(maxItems);
        }

        @Override
        protected boolean shouldRemove(T value)
        {
            return value.isShareable();
        }

        @Override
        protected void entryRemoved(boolean evicted, K key, T oldValue, T newValue)
        {
            if (newValue != null)
            {
                newValue.retainBase();
            }

            if (oldValue != null)
            {
                oldValue.releaseBase();
            }
        }
    }

    protected T value;
    private int totalRetains;
    /**
     * One retain counter per level, or null when getLevelCount() is not positive, in which case
     * only totalRetains counts.
     */
    private final int[] levelCounts;
    /**
     * Bit n is set by a retain of level n and cleared when that level is freed.
     */
    private int levelMask;
    private boolean ready;

    public ResourceHolder(T value)
    {
        this.value = value;
        // getLevelCount() runs during construction, before subclass fields are assigned, so it
        // must not depend on them.
        int count = getLevelCount();
        if(count > 0)
        {
            this.levelCounts = new int[count];
            for (int i = 0 ; i < count ; i++)
            {
                this.levelCounts[i] = 0;
            }
        }
        else
        {
            this.levelCounts = null;
        }
        this.totalRetains = 0;
        reset();
    }

    /**
     * Each element must be a ResourceHolder or the cast throws; a null iterator is ignored.
     */
    public static void releaseEach(Iterator iterator, int retainLevel)
    {
        if (iterator == null) return;

        while(iterator.hasNext())
        {
            ResourceHolder item = (ResourceHolder) iterator.next();
            item.release(retainLevel);
        }
    }

    public static void releaseAll(List list)
    {
        releaseAll(list, 1);
    }

    /**
     * Releases and then clears, so the list no longer holds the released holders.
     */
    public static void releaseAll(List list, int retainLevel)
    {
        if(list == null) return;
        releaseEach(list.iterator(), retainLevel);
        list.clear();
    }

    public static void releaseAll(Map map)
    {
        releaseAll(map, 1);
    }

    public static void releaseAll(Map map, int retainLevel)
    {
        if(map == null) return;
        releaseEach(map.values().iterator(), retainLevel);
        map.clear();
    }

    /**
     * Returns 0 for a null item, otherwise level after filling the item from cache or, failing
     * that, from db at level 2.
     */
    protected int loadItem(CachedResource item, JGDatabase db, int level)
    {
        if(item == null) return 0;

        if (!item.loadFromCache())
        {
            item.loadInto(db, 2);
        }

        return level;
    }

    /**
     * Queues an item missing from the cache and returns 0; a null or cached item returns level
     * unchanged.
     */
    protected int queueIfUnloaded(CachedResource item, ArrayDeque<CachedResource> queue, int level)
    {
        if(item != null && !item.loadFromCache())
        {
            queue.add(item);
            return 0;
        }
        return level;
    }

    /**
     * Collapses extra retains: with a count of 3, totalRetains drops by 2 and the count becomes 0
     * before releaseWith is called with the bit 1 << level.
     */
    public synchronized void clearLevel(int level)
    {
        if(this.levelCounts != null && this.levelCounts[level] > 1)
        {
            this.totalRetains -= this.levelCounts[level] - 1;
            this.levelCounts[level] = 0;
        }

        this.releaseWith(1 << level,null);
    }

    public void load(JGDatabase db)
    {
        loadInto(db, 1);
    }

    public void load(CursorReader reader)
    {
        loadInto(reader, 1);
    }

    protected void releaseItem(CachedResource item, int level)
    {
        if (item != null)
        {
            item.release(level);
        }
    }

    /**
     * With mask 0b101, flag 0b100 releases and flag 0b010 does not.
     */
    protected void releaseIfMasked(CachedResource item, int level, int mask, int flag)
    {
        if (item != null && ((mask & flag) != 0))
        {
            item.release(level);
        }
    }

    protected void notifyLoaded(ResourceListener observer, int level)
    {
        if (observer != null)
        {
            observer.onLoaded(this, level);
        }
    }

    protected void notifyUnloaded(ResourceListener observer, int level)
    {
        if (observer != null)
        {
            observer.onUnloaded(this, level);
        }
    }
    
    @Override
    public synchronized void onLoadFinished(LoadTask task) {}

    /**
     * Returns true when the level's count reaches zero or below, or on every call when there are
     * no counters; a level past the array logs and changes nothing.
     */
    protected boolean freeLevel(int level)
    {
        if(this.levelCounts != null)
        {
            if(level >= this.levelCounts.length)
            {
                Log.e("vSiguenza",this.getClass().getSimpleName() +": Try to free an invalid level: "+level);
                return false;
            }
            this.totalRetains -= 1;
            this.levelCounts[level] -= 1;
            if(this.levelCounts[level] > 0)
            {
                return false;
            }
            else if(this.levelCounts[level] < 0)
            {
                Log.e("vSiguenza",this.getClass().getSimpleName() +": Retained count for level "+level+" less than 0");
            }
        }
        else
        {
            this.totalRetains -= 1;
        }

        int mask = this.levelMask;
        // With getLevelMask() 0b111 and level 1, 0b010 ^ 0b111 is 0b101, so bit 1 is cleared; bits
        // outside getLevelMask() are cleared too.
        this.levelMask = mask & ((1 << level) ^ this.getLevelMask());
        return true;
    }

    public final void release(int level)
    {
        releaseWith(level, null);
    }

    /**
     * True while fewer than two retains are counted.
     */
    protected synchronized boolean isShareable()
    {
        return this.totalRetains < 2;
    }

    public final void releaseBase()
    {
        this.releaseWith(1, null);
    }

    public synchronized boolean isLevelRetained(int level)
    {
        return this.levelCounts != null ? this.levelCounts[level] > 0 : ((this.levelMask & (1 << level)) != 0);
    }

    public T getResource() { return value; }

    public T getId() { return value; }

    /**
     * Returns true only for the first retain of a level, or on every retain when there are no
     * counters, after setting the level's bit; a level past the array logs and counts nothing.
     */
    protected boolean retainCount(int level)
    {
        if(this.levelCounts != null)
        {
            if(level >= this.levelCounts.length)
            {
                Log.e("vSiguenza",this.getClass().getSimpleName() +": Try to load an invalid level: "+level);
                return false;
            }
            this.totalRetains += 1;
            this.levelCounts[level] += 1;
            if(this.levelCounts[level] > 1)
            {
                return false;
            }
        }
        else
        {
            this.totalRetains += 1;
        }

        int mask = this.levelMask;
        this.levelMask = mask | (1 << level);
        return true;
    }
    
    protected void reset()
    {
        this.levelMask = 0;
        this.ready = false;
    }

    protected synchronized boolean retain(int level)
    {
        return retainCount(level);
    }

    public final void retainBase()
    {
        retainWith(1, null);
    }

    public final void retainLevel(int level)
    {
        retainWith(level, null);
    }

    // keeps only the requested levels that are currently loaded
    protected int filterLevels(int level)
    {
        // With level 0b110 and levelMask 0b011, the low bits of exception are 0b010, so only bit 1
        // is returned.
        int exception = ~level ^ this.levelMask;
        return level & exception;
    }
}
