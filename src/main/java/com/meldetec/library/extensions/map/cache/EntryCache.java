package com.meldetec.library.extensions.map.cache;

import android.support.v4.util.LongSparseArray;

import com.meldetec.library.extensions.geometry.TileKey;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Cache holding as many entries as possible while the bytes
 * held are below the limit specified at constructor.
 *
 */
public class EntryCache
{
    /** Index containing the entries associated to its identifier */
    private final LongSparseArray<LinkedEntry> index;

    /** Identifiers released by entries, pending to be taken again */
    private ArrayDeque<Integer> freeIds;

    /** Maximum bytes holded */
    private int maxBytes;

    /** Bytes held */
    private int activeBytes;

    /** Maximum count held */
    private int maxCount;

    /** Number of idle entries */
    private int idleCount;

    /** Clock stamp to get track of recently used positions */
    private int clock;

    /** Top of the currently used entries */
    private LinkedEntry activeHead;

    /** Bottom of the currently used entries, last to dispose */
    private LinkedEntry activeTail;

    /** Top of the unused queue */
    private LinkedEntry idleHead;

    /** Tail of the unused queue */
    private LinkedEntry idleTail;

    /**
     * Entry threaded on two lists. The active list has the newest entry at activeHead, with
     * activePrev pointing towards older ones. The idle queue has the newest at idleHead, with
     * idleNext pointing towards older ones.
     */
    public class LinkedEntry extends CacheEntry
    {
        /** Chained lists */
        private LinkedEntry activePrev;
        private LinkedEntry activeNext;
        private LinkedEntry idleNext;
        private LinkedEntry idlePrev;

        /** Is already idle? */
        boolean idle;

        /** Last touch time in clock cycles */
        private int clockStamp;

        LinkedEntry(TileKey source)
        {
            super(source);
            activePrev = null;
            activeNext = null;
            idleNext = null;
            idlePrev = null;
            idle = false;
        }

        /**
         * Notifies the cache of state changes before applying them.
         */
        @Override
        protected void setState(int state)
        {
            // Depending on changes occurred at bytes and elements we will do different trimming
            int lastState = this.state;
            // The cache is notified while this.state still holds the previous value, so getState()
            // inside the callback reports the old state.
            if (state != lastState)
            {
                // EntryCache properly notifies the manager
                onStateChanged(this, state, lastState);

                // Update state
                this.state = state;
            }
        }

        public void setIdle(boolean idle)
        {
            this.idle = idle;
        }

        public boolean isIdle()
        {
            return idle;
        }
    }

    /**
     * Creates a new entry cache using LRU cache strategy.
     *
     * @param maxBytes Byte limit for cache size.
     * @param maxCount Maximum count of entries held.
     */
    public EntryCache(int maxBytes, int maxCount)
    {
        // Create the cache with initial capacity given the depth specified
        index = new LongSparseArray<LinkedEntry>(100);

        // Initialize linked list
        activeHead = null;
        activeTail = null;
        idleHead = null;
        idleTail = null;

        // Initialize limits
        this.maxBytes = maxBytes;
        this.maxCount = maxCount;

        // Initialize counter
        this.activeBytes = 0;
        this.idleCount = 0;

        // Initialize clock which is used to measure the time between gets
        clock = 0;

        // Initializes the cache of free identifiers
        freeIds = new ArrayDeque<Integer>();
    }

    /**
     * Moves the element to the front of the stack so it is now
     * the most recently used.
     *
     */
    private void touch(LinkedEntry entry, boolean idle, boolean active)
    {
        // Move the entry to the front of the active list
        if(active) moveToActive(entry);

        // Mark entry as unused
        if(idle)
        {
            // Already inserted or complex behavior is needed in order to keep sort
            if(idleHead != null && idleHead.clockStamp > entry.clockStamp)
            {
                // An entry older than the current active head is placed by its clock stamp, so the
                // idle queue stays sorted newest first.
                insertIdle(entry);
            }

            // Completely new, just append at head
            else if(entry != idleHead)
            {
                // Otherwise the entry becomes the newest idle one. Nothing moves when it is
                // already the head.
                moveToIdleHead(entry);
            }
        }
    }

    private void pushFreeId(Integer freeId)
    {
        // Zero means no identifier, which is also what takeFreeId returns when the deque is empty,
        // so it is never stored.
        if(freeId != 0) freeIds.push(freeId);
    }

    /**
     * Removes last element used when cache is out of
     * memory.
     *
     */
    private void trimBytes(int maxBytes)
    {
        // Remove elements until a proper condition is true
        while(activeBytes > maxBytes && activeTail != null)
        {
            // Checks
            LinkedEntry writeArray = activeTail;
            // The oldest active entry loses its data first, and setData(null) reports that through
            // setState. An entry already without data is unlinked directly, so the loop always
            // advances.
            if (writeArray.getDataLength() > 0)
            {
                activeBytes -= writeArray.getDataLength();
                writeArray.setData(null);
            }

            // Entry holds no data, remove it from the cache
            else unlink(writeArray, false, true);
        }
    }

    /**
     * Releases the oldest idle entries while their count is over
     * the given limit, stopping at the first locked entry.
     *
     * @param maxCount Maximum elements count.
     */
    private void trimIdle(int maxCount)
    {
        // Clearing the pin count goes through setState. Its callback decrements idleCount and
        // unlinks the entry, which is what moves this loop on.
        while (idleCount > maxCount && idleTail != null)
        {
            // Removal only can stop in case of locked entries.
            LinkedEntry entry = idleTail;
            // A locked tail ends the trim, so the idle count can stay above the limit.
            if(entry.isLocked()) break;

            // Clearing the pin count takes the entry out of the idle queue
            entry.setPinCount(0);
        }
    }

    /**
     * Extracts the entry from the idle queue and/or the active list.
     */
    private void unlink(LinkedEntry entry, boolean cutIdle, boolean cutActive)
    {
        // Extract from the idle queue first
        if(cutIdle)
        {
            // Last element on the idle tail
            if(entry == idleTail)
            {
                // The idle tail is the oldest entry; the one before it becomes the new tail.
                idleTail = entry.idlePrev;
                if (entry.idlePrev != null)
                {
                    entry.idlePrev.idleNext = null;
                }
            }

            // Rest of the cases
            else
            {
                if (entry.idlePrev != null)
                {
                    entry.idlePrev.idleNext = entry.idleNext;
                }
                if (entry.idleNext != null)
                {
                    entry.idleNext.idlePrev = entry.idlePrev;
                }
            }

            // The idle head is the newest entry; the older one after it becomes the new head.
            if(entry == idleHead) idleHead = entry.idleNext;

            entry.idle = false;
            entry.idleNext = null;
            entry.idlePrev = null;
        }

        // Extract from active list
        if (cutActive)
        {
            // Last element on the active tail
            if (entry == activeTail)
            {
                // The active tail is the oldest entry. activeNext leads towards newer ones, so the
                // next of them becomes the tail.
                activeTail = entry.activeNext;
                if (entry.activeNext != null)
                {
                    entry.activeNext.activePrev = null;
                }
            }

            // Rest of the cases
            else
            {
                if (entry.activeNext != null)
                {
                    entry.activeNext.activePrev = entry.activePrev;
                }
                if (entry.activePrev != null)
                {
                    entry.activePrev.activeNext = entry.activeNext;
                }
            }

            // The active head is the newest entry; the older one before it becomes the new head.
            if (entry == activeHead) activeHead = entry.activePrev;

            entry.activePrev = null;
            entry.activeNext = null;

            // Removes the entry from index
            index.remove(entry.getKey());
        }
    }

    /**
     * Inserts the entry into the idle queue keeping it sorted by clock stamp.
     */
    private void insertIdle(LinkedEntry entry)
    {
        entry.idle = true;
        LinkedEntry current;
        // The walk stops at the first entry not newer than this one, so the entry goes in front of
        // any entries with an equal stamp.
        for(current = idleHead;
            current != null && current.clockStamp > entry.clockStamp;
            current = current.idleNext){}

        // Remove from connected entries
        if(entry.idlePrev != null) entry.idlePrev.idleNext = entry.idleNext;
        // Detach from the current neighbours first, so the entry is never linked twice.
        if(entry.idleNext != null) entry.idleNext.idlePrev = entry.idlePrev;
        else if(entry == idleTail) idleTail = entry.idlePrev;

        // Insert behind the last element encountered
        if(current == null)
        {
            // Append at the tail
            if(idleTail != null) idleTail.idleNext = entry;
            entry.idlePrev = idleTail;
            entry.idleNext = null;
            idleTail = entry;
        }

        // Insert before the first encounter
        else
        {
            entry.idlePrev = current.idlePrev;
            if(entry.idlePrev != null)entry.idlePrev.idleNext = entry;
            entry.idleNext = current;
            current.idlePrev = entry;
        }
    }

    /**
     * Stamps the entry and moves it to the head of the active list.
     */
    private void moveToActive(LinkedEntry entry)
    {
        // Stamp the entry with the current clock
        entry.clockStamp = clock;

        // The head is already the newest, so only its stamp is refreshed.
        if (entry != activeHead)
        {
                // Connect other previous items
            if (entry.activeNext != null)
            {
                entry.activeNext.activePrev = entry.activePrev;
            }
            if (entry.activePrev != null)
            {
                entry.activePrev.activeNext = entry.activeNext;
            }

            // Element was already in the list, need to reconnect contiguous
            else if(entry == activeTail)
            {
                // A tail entry with no older neighbour hands the tail to the next newer entry.
                activeTail = entry.activeNext;
            }

            // This is the only one, assign also as tail
            if(activeTail == null) activeTail = entry;

            // Move above the head and reconnect
            if(activeHead != null) activeHead.activeNext = entry;
            entry.activeNext = null;
            entry.activePrev = activeHead;
            activeHead = entry;
        }
    }

    /**
     * Moves the entry to the head of the idle queue.
     */
    private void moveToIdleHead(LinkedEntry entry)
    {
        // Link other elements
        if(entry.idlePrev != null) entry.idlePrev.idleNext = entry.idleNext;
        if(entry.idleNext != null) entry.idleNext.idlePrev = entry.idlePrev;

        // Element was already in the list, need to reconnect contiguous
        else if(entry == idleTail)
        {
            idleTail = entry.idlePrev;
        }

        // This is the only one, assign also as tail
        if(idleTail == null) idleTail = entry;

        // Move to head
        if(idleHead != null) idleHead.idlePrev = entry;
        entry.idlePrev = null;
        entry.idleNext = idleHead;
        entry.idle = true;
        idleHead = entry;
    }

    /**
     * Retrieves an entry and marks it as recently used.
     *
     * @param key Tile key to retrieve
     * @return The fragment with the key specified or null if
     *         no fragment in cache with that key.
     */
    public LinkedEntry acquire(long key)
    {
        // Gets the element if any, otherwise it returns null
        LinkedEntry entry = index.get(key);

        // Mark as recently used in case of already used
        if(entry != null) touch(entry, entry.getState() == CacheEntry.STATE_IDLE, true);

        // The element already exists, return it
        return entry;
    }

    /**
     * Creates a new fragment for the given key.
     *
     * @param key Tile key of the fragment.
     * @return A new unloaded fragment.
     */
    public LinkedEntry createEntry(TileKey key)
    {
        return new LinkedEntry(key);
    }

    /**
     * Increases clock within the cache. This is used for computing
     * the differences at elements when they are used.
     */
    public void tick()
    {
        // Increase and if max reached slide all values
        if(++clock > Integer.MAX_VALUE - 1000)
        {
            // Rebasing starts once the clock is within 1000 of Integer.MAX_VALUE, leaving headroom
            // before it would wrap negative.
            int slidClock = 0;
            if(activeTail != null)
            {
                // Rebase every stamp on the oldest active entry
                int lowest = activeTail.clockStamp;
                for(int i = 0; i < index.size(); i++)
                {
                    LinkedEntry writeArray = index.valueAt(i);
                    writeArray.clockStamp -= lowest;
                }
                // For example, a clock of 2,147,482,648 with an oldest stamp of 2,147,000,000
                // resumes at 482,648. Differences between stamps stay unchanged.
                slidClock = clock - lowest;
            }

            // Restart from zero when no entry is active
            clock = slidClock;
        }
    }

    /**
     * Reduces the idle capacity by the given amount, trimming if needed.
     *
     * @param threshold Number of entries added as threshold in order
     *                  to trim unused elements.
     */
    public void onMemoryPressure(int threshold)
    {
        // If reduced the maximum capacity due to under memory,
        // adjust the cache
        int maxCount = this.maxCount - threshold;
        // Only this call uses the reduced limit. maxCount itself is kept, so later puts and state
        // changes trim back to the full limit. For example, maxCount 100 and threshold 20 trim the
        // idle entries down to 80.
        if(maxCount < idleCount) trimIdle(maxCount);
    }

    /**
     * Adds an entry to the cache, trimming if limits are exceeded.
     */
    public void put(LinkedEntry entry)
    {
        if(entry != null)
        {
            // Check if we must follow the idle queue or the active queue
            boolean cutIdle = entry.getState() == CacheEntry.STATE_IDLE;

            // The items are bounded like an array so different
            // actions are required depending on the fill
            if (entry.getState() >= CacheEntry.STATE_ACTIVE)
            {
                // Idle (4) ranks above active (2), so idle entries also count their bytes.
                activeBytes += entry.getDataLength();
                if(activeBytes > maxBytes) trimBytes(maxBytes);
                if(cutIdle)
                {
                    idleCount++;
                    if (idleCount > maxCount) trimIdle(maxCount);
                }
            }

            // Add entry to the index and touch in order to ensure that it
            // processed like a bounded list. If element is already at the
            // cache the index will be fixed properly at this point.
            index.put(entry.getKey(), entry);
            // Every put makes the entry the newest active one; idle entries are also queued.
            touch(entry, cutIdle, true);
        }
    }

    /**
     * Invoked when an entry has flow from one to another state
     * and the proper trimming is needed.
     *
     * @param entry Entry that has changed state.
     * @param newState New state of the entry.
     * @param lastState Last state that state introducing a change.
     */
    public void onStateChanged(LinkedEntry entry, int newState, int lastState)
    {
        // Add memory usage when goes upper and proper trimming is required
        if(lastState < newState)
        {
            // ACTIVE state means that some memory has been filled
            if(newState == LinkedEntry.STATE_ACTIVE)
            {
                // setData stores the array before calling setState, so getDataLength already gives
                // the new length here.
                activeBytes += entry.getDataLength();
                trimBytes(maxBytes);
            }

            // IDLE state means that the the element is already
            // added into the queue so it must be computed and put
            // as the newest element.
            else if(newState == LinkedEntry.STATE_IDLE)
            {
                idleCount++;
                trimIdle(maxCount);

                // Check whether already inside any queue
                if (entry.idleNext == null && entry.idlePrev == null)
                {
                    // An entry not yet linked into the idle queue is queued without changing its
                    // active position.
                    touch(entry, true, false);
                }
            }
        }

        // Otherwise we must discard and unlink the element
        else
        {
            // Discard memory bytes in case of releasing data
            boolean cutActive = false;
            // Leaving idle returns the pin count to the free identifiers. Falling to empty also
            // drops the entry from the active list. Going from idle to active keeps it active with
            // its bytes.
            boolean cutIdle = lastState == LinkedEntry.STATE_IDLE;
            if(cutIdle)
            {
                pushFreeId(entry.getPinCount());
                idleCount--;
                if(newState < LinkedEntry.STATE_ACTIVE) cutActive = true;
            }
            else if(lastState == LinkedEntry.STATE_ACTIVE)
            {
                // Going from active to empty drops both the bytes and the active link.
                cutActive = true;
            }

            // When data is removed we do not add memory.
            if(cutActive) activeBytes -= entry.getDataLength();

            // We should discard those elements
            unlink(entry, cutIdle, cutActive);
        }
    }

    /**
     * @return A released identifier or 0 if none is available.
     */
    public int takeFreeId()
    {
        // Identifiers come back last in, first out, since push and pop work on the same end.
        return freeIds.size() > 0 ? freeIds.pop() : 0;
    }

    /**
     * Marks the entry as recently used.
     *
     */
    public void discard(LinkedEntry entry)
    {
        if(entry != null)
        {
            // The entry stays cached; only its recency is refreshed.
            touch(entry, entry.getState() == CacheEntry.STATE_IDLE, true);
        }
    }

    /**
     * Free up all entries in cache and return the array identifiers
     * at cache in order to release them outside cache logic.
     *
     * @return Identifiers at cache.
     */
    public ArrayList<Integer> drainIds()
    {
        // Free up the normal entries on cache
        ArrayList<Integer> drain = new ArrayList<Integer>();
        while (idleHead != null)
        {
            // A pin count of 0 carries no identifier and is skipped.
            if(idleHead.getPinCount() != 0) drain.add(idleHead.getPinCount());
            // releasePins bypasses setState, so no callback runs here. idleTail and idleCount are
            // reset after the loop instead, and the entries stay in the active list.
            idleHead.releasePins();
            idleHead = idleHead.idleNext;
        }

        // Reset head of the list
        idleTail = null;
        idleCount = 0;

        // Retrieve deleted identifiers too
        drain.addAll(freeIds);
        // All identifiers now belong to the caller. The deque is emptied so that none is handed
        // out twice.
        freeIds.clear();
        return drain;
    }
}
