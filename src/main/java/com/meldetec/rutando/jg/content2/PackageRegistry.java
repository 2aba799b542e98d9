/*
 * Decides which content items may be used, given which packages are enabled. Each id listed in
 * packageItems, plus the audio data resources joined to type-1 items, starts blocked in
 * activeTable at priority -1. rebuild then removes from that table the ids belonging to each
 * active package whose priority is above -1. A package counts as active when enabled directly or
 * forced on through a parent's subPackages. isAllowed returns true for any id not left in
 * activeTable, so ids that belong to no package are allowed.
 */
package com.meldetec.rutando.jg.content2;

import com.meldetec.library.extensions.CaseInsensitiveMap;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.jg.resource.CachedResource;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PackageRegistry {
    /**
     * One row of the packages table, with its own item table whose entries all carry the package's
     * priority for comparison in rebuild.
     */
    private class PackageEntry {
        private String code;
        private String[] subPackages;
        private boolean enabled = false;
        private boolean forced = false;
        private ItemTable items;
        private int priority, id;

        PackageEntry(CursorReader cr) {
            load(cr);
        }

        void loadItems(JGDatabase db) {
            items = new ItemTable();
            // Runs a second query per package while the outer packages cursor is still open.
            CursorReader cr = db.query(String.format(Locale.ENGLISH,"SELECT * FROM packageItems WHERE packageId = %d", id));
            while (cr.moveToNext()) {
                int type = cr.getInt("type");
                // Type-15 ids are read as longs and all other types as strings, so a type-15
                // lookup must pass a Long for the HashMap key to match.
                items.put2(type == 15 ? (Object) cr.getLong("itemId") : cr.getString("itemId"), type, priority);
            }
            cr.close();
        }

        void load(CursorReader cr) {
            priority = cr.getIntOrDefault("priority", 0);
            id = cr.getInt("id");
            code = cr.getString("code");
            String subs = cr.getString("subPackages");
            // An empty column means no sub-packages. Otherwise the codes are split on commas
            // exactly as written, so "a,b" gives "a" and "b" while "a, b" gives "a" and " b".
            subPackages = subs.length() > 0 ? subs.split(",") : null;
            loadItems(cr.getDatabase());
        }
        boolean hasSubPackages() { return subPackages != null; }
        /**
         * forced is set when an enabled parent lists this package among its subPackages.
         */
        boolean isActive() { return enabled||forced; }
    }

    /**
     * Maps item id to priority, with one HashMap per type bucket from 0 to 15; an absent id reads
     * as priority -2.
     */
    private class ItemTable {
        @SuppressWarnings("unchecked")
        private HashMap<Object, Integer>[] buckets = new HashMap[15+1];

        ItemTable() {
            for (int i = 0; i < buckets.length; i++) buckets[i] = new HashMap<Object, Integer>();
        }

        void mergeFrom(ItemTable t, int priority) {
            for (int i = 0; i < 16; i++) {
                if (t.buckets[i] != null) {
                    if (buckets[i] == null) buckets[i] = new HashMap<Object, Integer>(t.buckets[i]);
                    else {
                        for(Map.Entry<Object, Integer> e: t.buckets[i].entrySet()) {
                            // Each id from t is stored at the merge priority, not its own,
                            // whenever its current priority here is lower. Merging into a fresh
                            // table at -1 therefore puts every id at -1, since an absent id reads
                            // as -2.
                            if (getPriority(e.getKey(), i) < priority) buckets[i].put(e.getKey(), priority);
                        }
                    }
                }
            }
        }
        void put2(Object id, int bucket, int priority) {
            if (isValidBucket(bucket)) {
                if (buckets[bucket] == null) buckets[bucket] = new HashMap<Object, Integer>();
                // Keeps the highest priority seen for an id, so an equal or lower one leaves the
                // entry unchanged; buckets outside 0 to 15 are ignored.
                if (getPriority(id, bucket) < priority) buckets[bucket].put(id, priority);
            }
        }

        boolean isValidBucket(int bucket) { return  bucket >= 0 && bucket < buckets.length; }

        /**
         * -2 is the absent marker, so a stored priority of -2 would also read as not contained.
         */
        boolean contains(Object id, int bucket) { return getPriority(id, bucket) != -2; }

        int getPriority(Object id, int bucket) {
            // An out-of-range bucket reports absent instead of throwing.
            Integer p = isValidBucket(bucket) ? buckets[bucket].get(id) : null;
            return p != null ? p : -2;
        }

        void removeLower(ItemTable t, int priority) {
            for (int i = 0; i < 16; i++) {
                if (buckets[i] != null && t.buckets[i] != null) {
                    for(Map.Entry<Object, Integer> e: t.buckets[i].entrySet()) {
                        // Removes each of t's ids whose priority here is below the given one. A
                        // blocked id at -1 is lifted by a package at priority 0, but a package at
                        // priority -1 or lower lifts nothing.
                        if (getPriority(e.getKey(), i) < priority) buckets[i].remove(e.getKey());
                    }
                }
            }
        }
    }


    private CaseInsensitiveMap<PackageEntry> packages = new CaseInsensitiveMap<>();
    /**
     * activeTable holds the ids currently blocked; packageItems holds every packaged id at -1 and
     * is filled only during construction.
     */
    private ItemTable activeTable, packageItems;

    PackageRegistry(JGDatabase db, Set<String> enabled) {
        packageItems = new ItemTable();

        // Without a packages table the registry stays empty, and isAllowed returns true for
        // everything.
        if (db.tableExistsInMain("packages")) {
            CursorReader cr = db.query("SELECT * FROM packages");
            while (cr.moveToNext()) {
                PackageEntry pe = new PackageEntry(cr);
                packages.put(pe.code, pe);
            }
            cr.close();

            if (db.tableExistsInMain("packageItems")) {
                CursorReader pi = db.query("SELECT DISTINCT itemId, type FROM packageItems");
                while (pi.moveToNext()) {
                    int type = pi.getIntAt(1);
                    // Uses the same long-or-string rule as loadItems, and each entry is placed at
                    // -1.
                    packageItems.put2(type == 15?pi.getLongAt(0):pi.getStringAt(0), type, -1);
                }
                pi.close();
                // The data_res ids of audio rows referenced by type-1 items go into bucket 15, so
                // the audio data is blocked along with its audio item.
                cr = db.query(String.format(Locale.ENGLISH,
                        "SELECT DISTINCT audio.data_res FROM packageItems INNER JOIN audio ON audio.id = packageItems.itemId where type = %d", 1));
                loadItemIds(cr);
            }

        }

        if (enabled != null) {
            // Unknown codes are skipped, since setEnabledByCode only returns false for them.
            for (String pid: enabled) setEnabledByCode(pid, true);
        }
        // activeTable must exist before isAllowed is called, and it is built only here.
        rebuild();
    }

    static CachedResource loadGated(PackageRegistry pr, long id, int type, int priorityMask, boolean compressed) {
        // A null registry means no gating. Otherwise the id is checked in bucket 15, and a blocked
        // id returns null before the cache is touched.
        if (pr != null && !pr.isAllowed(id, 15)) return null;
        return CachedResource.getById(id, type, priorityMask, compressed);
    }

    private void rebuild() {
        // Starts with every packaged id blocked at -1, then lifts the ids of each active package.
        activeTable = new ItemTable();
        activeTable.mergeFrom(packageItems, -1);
        for (Map.Entry<String, PackageEntry> e: packages.entrySet()) {
            PackageEntry pe = e.getValue();
            if (pe.isActive()) activeTable.removeLower(pe.items, pe.priority);
        }
    }

    private void loadItemIds(CursorReader cr) {
        while (cr.moveToNext()) packageItems.put2(cr.getLongAt(0), 15, -1);
        cr.close();
    }

    private void setPackageEnabled(PackageEntry pe, boolean enable) {
        // Passes enable down to each listed sub-package recursively by setting forced rather than
        // enabled; codes missing from the map are skipped.
        if (pe.hasSubPackages()) {
            for (String id: pe.subPackages) {
                PackageEntry se = packages.get(id);
                if (se != null) {
                    se.forced = enable;
                    setPackageEnabled(se, enable);
                }
            }
        }
    }

    private boolean setEnabledByCode(String id, boolean enabled) {
        PackageEntry pe = packages.get(id);
        if (pe != null) {
            pe.enabled = enabled;
            setPackageEnabled(pe, enabled);
        }
        return pe != null;
    }
    public boolean isAllowed(Object id, int bucket) { return !activeTable.contains(id, bucket); }
}
