package com.meldetec.library.extensions.map.cache;

import com.meldetec.library.extensions.geometry.TileKey;

/**
 * Generic cache entry class that is used
 * as wrapper for more convoluted objects.
 *
 */
public class CacheEntry
{
    /** Entry is empty and has no data */
    protected static final int STATE_EMPTY = 0;

    /** Entry holds data */
    protected static final int STATE_ACTIVE = 2;

    /** Entry has a non zero pin count */
    protected static final int STATE_IDLE = 4;

    /** Tile source that this entry represents */
    private TileKey source;
    /**
     * trimIdle stops when it reaches a locked entry at the idle tail.
     */
    private boolean locked;
    private boolean dirty;

    /** Layer bookkeeping: on view, kept from the previous layout, cells referencing it, listed */
    private boolean visible, retained, inUse;
    private int refCount;

    /** Raw data held by this entry */
    private byte[] data;

    /** Identifier in index */
    protected long key;

    /** Current state of the tile fragment */
    protected int state;

    /** Counters on pinned references */
    private int pinCount;

    /** Priority of this entry */
    private int priority;

    /**
     * Creates a fragment entry for the given tile key.
     *
     * @param source Tile key of the fragment.
     */
    public CacheEntry(TileKey source)
    {
        this.source = source;
        // The key is copied once as a long. equals and hashCode rely on it, so the entry keeps
        // this key for its whole life.
        key = this.source.getKey();
        state = STATE_EMPTY;
        data = null;
        pinCount = 0;
        priority = 0;
    }

    /**
     * Sets the state of this entry. Overloadable method
     * for setting actions when changing.
     */
    protected void setState(int state)
    {
        // Assigning the same state does nothing, so overrides react only to real changes.
        if(this.state != state)
        {
            this.state = state;
        }
    }

    /**
     * Change this entry locked state.
     *
     * @param locked Locked state.
     */
    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    /**
     * Assign new data to the given entry
     *
     * @param data Raw data to be assigned to this entry or null if
     *             data should be cleared.
     */
    public void setData(byte[] data)
    {
        // Assign new array and mark as active
        if(data != null)
        {
            this.data = data;
            // Data is stored before the state change, so a listener reading getDataLength sees the
            // new length.
            setState(CacheEntry.STATE_ACTIVE);
        }

        // Clear the pin count and the data
        else
        {
            // pinCount is zeroed before the state change, so a listener handling an exit from idle
            // reads 0 and returns no identifier.
            if(pinCount != 0) pinCount = 0;
            setState(CacheEntry.STATE_EMPTY);
            // Data is dropped only after setState, so the listener can still subtract its length.
            this.data = null;
        }
    }

    public byte[] getData()
    {
        return data;
    }

    public int getDataLength()
    {
        return data != null ? data.length : 0;
    }

    /**
     * Change the priority of the entry.
     *
     * @param priority Priority of this entry.
     */
    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    /**
     * @return True when the entry holds data to decode and is not waiting for update.
     */
    public boolean isDecodable()
    {
        return getDataLength() > 0 && !dirty;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public boolean isRetained()
    {
        return retained;
    }

    public void setRetained(boolean retained)
    {
        this.retained = retained;
    }

    public int getRefCount()
    {
        return refCount;
    }

    public void setRefCount(int refCount)
    {
        this.refCount = refCount;
    }

    public void setInUse(boolean inUse)
    {
        this.inUse = inUse;
    }

    public void setDirty(boolean dirty)
    {
        this.dirty = dirty;
    }

    /**
     * @return The priority of this entry instance.
     */
    public int getPriority()
    {
        return priority;
    }

    /**
     * Sets the pin count. By setting count to 0 the entry
     * falls back to the active or empty state.
     *
     */
    public void setPinCount(int pinCount)
    {
        // The state depends on the pin count and then on the data
        setState(pinCount != 0 ? STATE_IDLE : (data != null ? STATE_ACTIVE : STATE_EMPTY));
        // Stored after setState, so a listener sees the previous pin count. Clearing a pinned
        // entry therefore hands its old count back to EntryCache as a free identifier.
        this.pinCount = pinCount;
    }

    /**
     * Retrieve the entry tile source.
     *
     * @return The tile source that this entry represents.
     */
    public TileKey getTileKey()
    {
        return source;
    }

    /**
     * Retrieve the status of the entry which
     * can be STATE_EMPTY, STATE_ACTIVE or STATE_IDLE.
     *
     * @return The current entry state.
     */
    public int getState()
    {
        return state;
    }

    /**
     * Entries are equal when their keys are equal.
     *
     * @param other Other cache entry.
     * @return True if equals this cache entry.
     */
    @Override
    public boolean equals(Object other)
    {
        // Only the key counts; two entries with the same key are equal whatever their data or
        // state.
        return other instanceof CacheEntry && this.key == ((CacheEntry)other).key;
    }

    public int getPinCount()
    {
        return pinCount;
    }

    /**
     * Access to internal hash of this structure.
     *
     * @return Key of this entry.
     */
    public long getKey()
    {
        return key;
    }

    /**
     *
     * @return The width of this entry.
     */
    public int getX()
    {
        return source.x;
    }

    /**
     *
     * @return The height of this entry.
     */
    public int getY()
    {
        return source.y;
    }

    /**
     *
     * @return The depth of this entry.
     */
    public int getZoom()
    {
        return source.zoom;
    }

    /**
     *
     * @return True if this entry is locked.
     */
    public boolean isLocked()
    {
        return locked;
    }

    /**
     * @return True when this entry is waiting for update.
     */
    public boolean isDirty()
    {
        return dirty;
    }

    /**
     * Releases the pins of current element because
     * current entry has been discarded.
     */
    public void releasePins()
    {
        // Only pinned entries change their state
        if(pinCount != 0)
        {
            pinCount = 0;
            // The state is written directly, so no override of setState runs and no cache is
            // notified.
            state = data != null ? STATE_ACTIVE : STATE_EMPTY;
        }
    }

    /**
     * Computes the hash code of the entry.
     *
     * @return Entry hash code.
     */
    @Override
    public int hashCode()
    {
        // Folds both halves of the 64-bit key, as Long.hashCode does. For example, key 0x100000002
        // hashes to 3.
        return (int)(key ^ (key >>> 32));
    }
}
