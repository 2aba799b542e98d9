/*
 * Base for database-backed resources that load lazily in two reference-counted levels and share
 * decoded forms through a static LRU data cache. getCached keeps one instance per key in a static
 * registry and picks the subclass from the key's type. Retaining the data level reads the
 * resources_ext row from the database chosen by the key's index. An inline blob goes to
 * decodeBytes and an external file to decodeFile, and the result is wrapped in a subclass cache
 * entry. Releasing hands the entry back so the cache may evict it, while loadFromCache restores a
 * still-cached entry without a query.
 */
package com.meldetec.rutando.jg.resource;

import android.util.Log;

import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.database.JGDatabaseManager;
import com.meldetec.rutando.jg.resource2.ResourceHolder;
import com.meldetec.rutando.jg.resource2.ResourceListener;

import java.io.File;
import java.util.Locale;

/**
 * Classes derived from this are able to get loaded and unloaded from the cache
 */
public abstract class CachedResource extends ResourceHolder<ResourceKey> {
    /**
     * Registry of live resources, one per key, created with 100 as its argument; getCached and
     * invalidateCached lock on it.
     */
    private static final ResourceHolder.Registry<ResourceKey, CachedResource> resourceCache = new ResourceHolder.Registry<>(100);
    /**
     * Byte-weighted cache of decoded entries that starts with a maximum of 1; resizeCache and
     * evictFromCache change that maximum.
     */
    private static ResourceCache dataCache = new ResourceCache(1);

    // resource current flags & data
    private boolean metadataLoaded;
    /**
     * True when the data lives in a file handled by the database instead of an inline blob; it is
     * read from column 0 of resources_ext.
     */
    boolean external = false;
    /**
     * putInCache clears this for good when the subclass has nothing to cache, which also stops
     * loadFromCache from consulting the data cache.
     */
    private boolean cacheable;
    /**
     * Set by invalidateCached; it makes isShareable report true.
     */
    private boolean invalidated = false;
    private boolean downloadable;
    /**
     * Read from column 3 of resources_ext and exposed by ImageResource.getScale.
     */
    float scale;

    // different possible representations
    File file;
    byte[] data;

    /**
     * The entry this resource currently holds in the data cache. setLoaded(false) pins it, and
     * setLoaded(true) in unloadCached lets ResourceCache.canRemove evict it.
     */
    private ResourceCache.CacheEntry cacheEntry;

    public CachedResource(ResourceKey value, boolean cacheable) {
        super(value);
        this.cacheable = cacheable;
        metadataLoaded = false;
    }

    /**
     * Factory to create the appropriate CachedResource according with the type
     * @param rk Resource to be created
     * @return CachedResource corresponding to the resource key
     */
    private static CachedResource createResource(ResourceKey rk, boolean cacheable) {
        // Type 3 yields null, so getCached registers nothing. Type 4 and any value above 11 fall
        // through to BinaryResource, and PlaceResource takes no cacheable flag.
        switch (rk.getType()) {
            case 0:
                return new ImageResource(rk, cacheable);
            case 1:
                return new AudioResource(rk, cacheable);
            case 2:
                return new TextResource(rk, cacheable);
            case 3:
                Log.e("vSiguenza", "loading an generic resource xml type, " + " resource: " + rk.toString());
                return null;
            case 5:
                return new HtmlResource(rk, cacheable);
            case 6:
                return new XmlResource(rk, cacheable);
            case 7:
                return new DataResource(rk, cacheable);
            case 8:
                return new PathResource(rk, cacheable);
            case 9:
                return new PlaceResource(rk);
            case 10:
                return new LevelResource(rk, cacheable);
            case 11:
                return new FileResource(rk, cacheable);
            default:
                return new BinaryResource(rk, cacheable);
        }
    }

    public static CachedResource getById(Long id, int dbi, int type, boolean cacheable) {
        if (id == 0) // avoid looking for null resources
            return null;
        return CachedResource.getCached(new ResourceKey(id, dbi, type), cacheable);
    }

    public static CachedResource getByIndex(Long index, int dbi, int type, boolean cacheable) {
        if (index == 0 || dbi == 2) // avoid looking for null resources
            return null;
        // Index-based keys store the database index as -1 - dbi, so dbi 0 becomes -1 and dbi 1
        // becomes -2; selectDatabase reverses this. dbi 2 has no mapping, hence the null above.
        return CachedResource.getCached(new ResourceKey(index, -1 - dbi, type), cacheable);
    }

    /**
     * Return the corresponding CachedResource data for an ID
     * If the resource is currently on cache return the cached entry
     * If not on cache, create a new one and add it to the cache
     * In both cases, the reference count of the resource is incremented
     * @param rk Resource key
     * @return CachedResource for this ID
     */
    private static CachedResource getCached(ResourceKey rk, boolean cacheable) {
        synchronized (resourceCache) {
            //First look for the resource on the cache
            CachedResource resource = resourceCache.get(rk);

            if (resource == null) {
                //resource is null create it and add to cache
                resource = createResource(rk, cacheable);
                // A type with no resource class returns null without touching the registry.
                if (resource == null)
                    return null;
                resourceCache.put(rk, resource);
            }

            //increment the resource use counter
            resource.retain(0);
            return resource;
        }
    }

    /**
     * Points file at the database's storage path for this id and decodes only when that file
     * exists. A missing file leaves data null, file set, and nothing cached.
     */
    private void loadFileFromDb(JGDatabase db) {
        data = null;
        file = db.resourceFileById(value.getId());
        if (file.exists()) {
            decodeFile();
            putInCache();
        }
    }
    private void loadFromCursor(CursorReader crs) {
        // Column indices follow the SELECT in loadFromDatabase: 0 external, 1 downloadable, 3
        // scale, 4 data. Column 2, the type, is not read here.
        metadataLoaded = true;
        // fill metadata fields from database
        external = crs.getBooleanAt(0);
        downloadable = crs.getBooleanAt(1);
        scale = crs.getFloatAt(3);
        if (external) {
            loadFileFromDb(crs.getDatabase());
        } else {
            data = crs.getBlob(4);
            file = null;

            if (data == null)                 // null resources are also allowed
                return;

            // after setting the data fields populate the reference fields.
            decodeBytes();
            putInCache();
        }
    }
    private void loadFromDatabase(JGDatabase db) {
        // Once metadata marks the resource external, the query is skipped and only the file is
        // resolved; otherwise the whole row, blob included, is read.
        if (!metadataLoaded || !external) {
            final String query = "SELECT external, downloadable, type, scale, data FROM resources_ext WHERE id_resource = %d";
            CursorReader crs = db.query(String.format(Locale.ENGLISH, query, value.getId()));
            // When no row matches, every field stays unchanged and nothing is cached.
            if (crs.moveToNext()) {
                loadFromCursor(crs);
            }
            crs.close();
        }
        else
            loadFileFromDb(db);
    }

    public static synchronized void resizeCache(int size) {
        dataCache.resize(size);
    }

    /**
     * Returns what evictBytes reports, then shrinks the maximum by the requested bytes, capped at
     * 524288 per call. For example, evicting 1000000 bytes lowers it by 524288, and evicting 1000
     * lowers it by 1000.
     */
    public static synchronized int evictFromCache(int bytes) {
        int tot = dataCache.evictBytes(bytes);
        changeCacheSize(-Math.min(524288, bytes));
        return tot;
    }
    /**
     * Drops the data level of every resource whose key uses this database index and flags it
     * invalidated so isShareable turns true. It then calls removeEntries(false) on the registry
     * while still holding its lock.
     */
    public static void invalidateCached(int index) {
        synchronized (resourceCache) {
            for (CachedResource resource : resourceCache.values()) {
                if (index == resource.value.getDatabaseIndex()) {
                    resource.clearLevel(1);
                    resource.invalidated = true;
                }
            }
            resourceCache.removeEntries(false);
        }
    }

    private static synchronized void changeCacheSize(int step) {
        Log.e("BDResource", "changing cache size from " + dataCache.getMaxSize() + " to " + (dataCache.getMaxSize() + step));
        dataCache.resize(dataCache.getMaxSize() + step);
    }

    public static synchronized int getCacheSize() {
        // Reports the value returned by trimAll on the data cache.
        return dataCache.trimAll();
    }

    private void unloadCached() {
        // external is passed as freeData; the Audio, File, Html, Image and Xml overrides ignore
        // the flag.
        onUnload(external);

        if (cacheEntry != null) {
            // Marks the entry as given up so ResourceCache.canRemove allows evicting it. The entry
            // stays cached for a later loadFromCache until it is evicted.
            cacheEntry.setLoaded(true);
            cacheEntry = null;
        }

        file = null;
        data = null;
    }

    private void ensureBaseLoaded() {
        // nothing to do
    }

    private void unloadBase() {
        // nothing to do
    }
    private void putInCache() {
        if (cacheable) {
            cacheEntry = createCacheEntry();
            // If the subclass produced nothing, for example after a failed decode, caching is
            // turned off for this resource from now on.
            cacheable = cacheEntry != null;
            if (cacheable) {
                // A new entry starts pinned, since this resource is still using it.
                cacheEntry.setLoaded(false);
                dataCache.put(value, cacheEntry);
            }
        }
    }

    @Override
    public int getLevelCount() {
        return 2;
    }

    // level bit 1 selects the base level (0), bit 2 the data level (1)
    @Override
    public synchronized void retainWith(int levels, ResourceListener listener) {
        // Each level does its loading only when retainCount returns true for it. The base level
        // has no loading work, and the data level goes through loadData.
        if ((levels & 1) != 0) {
            if (retainCount(0))
                ensureBaseLoaded();
            notifyUnloaded(listener, 0);
        }
        if ((levels & 2) != 0) {
            if (retainCount(1))
                loadData();
            notifyUnloaded(listener, 1);
        }
    }

    @Override
    public synchronized void loadInto(JGDatabase db, int levels) {
        if ((levels & 1) != 0) {
            Log.e("vSiguenza", "Try to load init level for resource " + value + " with db");
        }

        // Only the data level is loaded from the given database; a request for level bit 1 only
        // logs.
        if ((levels & 2) != 0 && retainCount(1))
            loadFromDatabase(db);
    }

    @Override
    public synchronized void loadInto(CursorReader crs, int levels) {
        if ((levels & 1) != 0) {
            Log.e("vSiguenza", "Try to load init level for resource " + value + " with rs");
        }

        // Reads the row under the cursor directly, so the cursor must sit on a row with the five
        // columns queried in loadFromDatabase.
        if ((levels & 2) != 0 && retainCount(1)) {
            loadFromCursor(crs);
        }
    }
    protected void restoreFrom(ResourceCache.CacheEntry data) { }
    protected void onUnload(boolean freeData) { }

    @Override
    public int getLevelMask() {
        return 3;
    }

    @Override
    public synchronized void releaseWith(int levels, ResourceListener listener) {
        // Data is released before base, the reverse of retainWith's order; unloadCached runs only
        // when freeLevel returns true.
        levels = filterLevels(levels);

        if ((levels & 2) != 0) {
            if (freeLevel(1))
                unloadCached();
            notifyLoaded(listener, 1);
        }
        if ((levels & 1) != 0) {
            if (freeLevel(0)) {
                unloadBase();
            }
            notifyLoaded(listener, 0);
        }

    }

    @Override
    protected synchronized boolean isShareable() {
        return invalidated || super.isShareable();
    }

    /* Create a cache entry out of the current resource. */
    protected ResourceCache.CacheEntry createCacheEntry() {
        return null;
    }
    /**
     * Falls back to the database's storage path for this id when no file is held, and returns null
     * when no database maps to the key.
     */
    File resolveFile() {
        File f = file;
        if (f == null) {
            JGDatabase db = selectDatabase();
            f = db != null? db.resourceFileById(value.getId()): null;
        }
        return f;
    }

    /*
    * Try to load the resource data from the data cache.
    * */
    public synchronized boolean loadFromCache() {
        CachedResource r = this;
        // Try to reference the resource to avoid reloading it.
        if (r.isLevelRetained(1)) {
            r.retainCount(1);
            return true;
        }
        else if (cacheable) {
            // On a hit the entry is pinned again and the subclass restores its decoded form from
            // it, counting as one data-level reference with no database access.
            r.cacheEntry = r.dataCache.get2(r.value);
            if (r.cacheEntry != null) {
                r.cacheEntry.setLoaded(false);
                r.retainCount(1);
                restoreFrom(r.cacheEntry);
                return true;
            }
        }
        return false;
    }

    /**
     * Switches the resource to external storage in the database and points file at its location;
     * with no database nothing changes.
     */
    void markExternal() {
        JGDatabase db = selectDatabase();
        if (db != null) {
            db.externalizeResource(value.getId());
            metadataLoaded = true;
            external = true;
            file = db.resourceFileById(value.getId());
        }
    }

    final void loadMetadata() {
        // metadataLoaded is set even when no database opened or no row matched, so the defaults
        // stay and the query is not retried.
        if (!metadataLoaded) {
            JGDatabase db = selectDatabase();
            if (db != null && db.open()) {
                /*
                * Load only the metadata fields, without the data blob.
                * */
                String query = "SELECT external, downloadable, type, scale FROM resources_ext WHERE id_resource = %d";
                CursorReader c = db.query(String.format(Locale.ENGLISH, query, value.getId()));
                if (c.moveToNext()) {
                    // read metadata fields
                    external = c.getBooleanAt(0);
                    downloadable = c.getBooleanAt(1);
                    scale = c.getFloatAt(3);
                }
                c.close();
                db.closeConnection();
            }
            metadataLoaded = true;
        }
    }

    protected void decodeBytes() {
        // nothing done on base class
    }

    protected void decodeFile() {
        // nothing done on base class
    }

    String describe() {
        return " resource: " + value.toString();
    }

    /**
     * The connection is opened only for the query path; an external resource with known metadata
     * reads its file without opening it.
     */
    private void loadData() {
        JGDatabase db = selectDatabase();
        if (db != null) {
            if (!metadataLoaded || !external) {
                if (db.open()) {
                    loadFromDatabase(db);
                    db.closeConnection();
                }
            }
            else {
                loadFileFromDb(db);
            }
        }
    }

    /**
     * A negative index is decoded from -1 - dbi: 0 maps to database 1, 1 to database 5, and any
     * other to null. A non-negative index selects pooled database 7 at that index.
     */
    private JGDatabase selectDatabase() {
        JGDatabase db;
        int index = value.getDatabaseIndex();
        if (index < 0) {
            index = -index - 1;
            db = index == 0? JGDatabaseManager.getInstance().getDatabase(1)
                :(index == 1 ? JGDatabaseManager.getInstance().getDatabase(5):null );
        }
        else
            db = JGDatabaseManager.getInstance().getPooledDatabase(7, value.getDatabaseIndex());
        return db;
    }
}
