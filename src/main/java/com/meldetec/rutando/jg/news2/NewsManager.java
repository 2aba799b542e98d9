/*
 * Loads news items of type BackgroundNews from one of three databases managed by
 * JGDatabaseManager: slot 6 holds a newly installed copy, slot 5 the main copy, and slot 4 a
 * fallback used when slot 5 is missing. A load first merges slot 6 into slot 5, then opens the
 * chosen database, deletes expired rows, reads version, timestamp and language metadata, and fills
 * the items map. Package tables then map purchase codes to groups of items, and applyPackageStates
 * sets each item's group and visibility from the active purchases. loadState records whether a
 * load, a pending reload or an update is in progress, and installDatabase and isBusy read it.
 */
package com.meldetec.rutando.jg.news2;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.meldetec.library.extensions.CaseInsensitiveMap;
import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ParamMap;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.database.JGDatabaseManager;
import com.meldetec.library.extensions.plist.SettingsManager;
import com.meldetec.rutando.intro.AppSettings;
import com.meldetec.rutando.intro.JGUtilManager.BitmapManager;
import com.meldetec.rutando.intro.JGUtilManager.MemoryManager;
import com.meldetec.rutando.jg.news.BackgroundNews;
import com.meldetec.rutando.jg.download.info.PurchaseList;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class NewsManager {
    /**
     * Type keys used both as keys of packageGroups and as members of the changed sets passed
     * through load; Set.contains compares by equals, so a boxed 0 in the set matches TYPE_DEFAULT.
     */
    public static final Integer TYPE_NONE = -1;
    public static final Integer TYPE_DEFAULT = 0;
    public static final Integer TYPE_EXTRA = 1;
    private static final int defaultType = NewsManager.TYPE_DEFAULT;
    private static final int extraType = NewsManager.TYPE_EXTRA;
    /**
     * 0 idle, 1 busy, 2 reload pending after installDatabase, 3 update running; only
     * installDatabase and isBusy read it.
     */
    private int loadState = 0;
    private String languages;
    private int currentVersion;
    /**
     * Version saved in settings under "newsVersion"; loadMetadata keeps the database timestamp
     * only when currentVersion is at least this value.
     */
    private int savedVersion;
    private boolean usingFallback;
    private CaseInsensitiveMap<Integer> packageIndex;
    /**
     * Holds exactly two groups, keyed by defaultType and extraType, each mapping a package id to
     * its PackageEntry; the constructor creates them before load because loadPackages clears both
     * without null checks.
     */
    private SparseArray<SparseArray<PackageEntry>> packageGroups;
    private PurchaseList packageState;
    private long lastTimestamp;
    /**
     * Shared, reused list; buildQueries clears and refills it in place, so every caller receives
     * the same instance.
     */
    private ArrayList<JGDatabase.ResourceRef> queries;

    /**
     * Returns 2 when table fondo has a bannerType column for the current main language, 1 when it
     * only has a style column, 0 otherwise; load calls it after setMainLanguage so the language
     * suffix is the one just chosen.
     */
    private int detectStyle(JGDatabase db) {
        if (db.hasColumn("fondo", "bannerType" + JGTextManager.getInstance().getMainLanguage()))
            return(2);
        else if (db.hasColumn("fondo", "style"))
            return(1);
        else
            return(0);
    }

    /**
     * Fills the image entry first, then an on and an off button entry per language, e.g.
     * ["es","en"] gives 5 entries: image, on-es, off-es, on-en, off-en.
     */
    private ArrayList<JGDatabase.ResourceRef> buildQueries(List<String> languages) {
        queries.clear();
        queries.add(BackgroundNews.imageFile);
        for (String language : languages) {
            queries.add(BackgroundNews.buttonOnFile.replaceText("%@", language));
            queries.add(BackgroundNews.buttonOffFile.replaceText("%@", language));
        }
        return(queries);
    }

    /**
     * Splits on ";" before stripPrefixes; a null or empty string gives an empty list, and
     * "es-ES;en-GB" gives two entries.
     */
    private List<String> parseLanguages(String langs) {
        ArrayList<String> languages = new ArrayList<String>();
        if (langs != null && langs.length() > 0)
            Collections.addAll(languages, langs.split(";"));
        return(JGTextManager.getInstance().stripPrefixes(languages));
    }

    /**
     * Skipped for the fallback database, and also when a changed set is given that lacks
     * TYPE_DEFAULT.
     */
    private void updateTimestamps(JGDatabase db, Set<Object> changed) {
        if (!usingFallback) {
            Date now = new Date();
            GregorianCalendar gc = new GregorianCalendar();
            TimeZone tz = gc.getTimeZone();
            gc.setTime(now);
            // Times are passed in seconds: first UTC, then shifted to the local time zone
            if (changed == null || changed.contains(TYPE_DEFAULT)) {
                // Milliseconds become seconds as a double: a now of 1,000,000 ms passes 1000.0;
                // with a zone offset of 3,600,000 ms the second delete gets 4600.0.
                db.executeSqlWithArgs(BackgroundNews.buildDeleteQuery(true),
                        new Object[]{0.001 * now.getTime()});
                db.executeSqlWithArgs(BackgroundNews.buildDeleteQuery(false),
                        new Object[]{0.001 * (now.getTime() + tz.getOffset(gc.getTimeInMillis()))});
            }
        }
    }

    private ParamMap loadMetadata(JGDatabase db) {
        ParamMap params = db.getMetadata();
        if (params != null) {
            currentVersion = params.getInt("version", -1);
            // The metadata timestamp is in seconds and is stored in milliseconds, so 1500.25
            // becomes 1500250; a version older than savedVersion leaves 0. A null params leaves
            // both fields unchanged.
            lastTimestamp = (currentVersion >= savedVersion ? (long)(params.getDouble("timestamp", 0.0) * 1000.0) : 0L);
        }
        return(params);
    }

    private ArrayList<JGDatabase.ResourceRef> buildQueriesFor(String languages) {
        return buildQueries(parseLanguages(languages));
    }

    /**
     * changed is null for a full load, otherwise the set of types to refresh, and updateDatabases
     * adds to it; package data is reloaded in either case.
     */
    private void load(Set<Object> changed) {
        usingFallback = false;
        JGDatabaseManager jgdm = JGDatabaseManager.getInstance();
        // A pending installed copy is merged into slot 5 before slot 5 is opened, so the read
        // below sees the merged data.
        if (jgdm.getDatabase(6).exists()) {
            if (changed != null)
                changed.addAll(updateDatabases());
            else
                updateDatabases();
        }
        JGDatabase db = jgdm.getDatabase(5);
        if (db == null || !db.exists()) {
            usingFallback = true;
            db = jgdm.getDatabase(4);
            // With neither database present, items and packages keep whatever a previous load
            // left.
            if (!db.exists())
                return;
        }
        // Languages come from the "newsLanguages" setting, defaulting to "es-ES", and the main
        // database's "languages" metadata replaces them when it is not empty.
        String saveLanguages = SettingsManager.getInstance().getString("newsLanguages", "es-ES");
        if (db.open()) {
            updateTimestamps(db, changed);
            if (!usingFallback) {
                ParamMap params = loadMetadata(db);
                String dbLanguages = params.get("languages");
                if (dbLanguages != null && dbLanguages.length() > 0)
                    saveLanguages = dbLanguages;
            }
            List<String> languages = parseLanguages(saveLanguages);
            JGTextManager.getInstance().setMainLanguage(languages);
            buildQueries(languages);
            // -1 means no version metadata was read; the detected style is then written back so
            // later loads read it directly.
            if (currentVersion == -1) {
                currentVersion = detectStyle(db);
                db.putMetadata("version", Integer.toString(currentVersion));
            }
            if (changed == null || changed.contains(TYPE_DEFAULT)) {
                JGDatabase.ResourceRef btnOn = BackgroundNews.buttonOnFile.replaceText("%@", JGTextManager.getInstance().getMainLanguage());
                JGDatabase.ResourceRef btnOff = BackgroundNews.buttonOffFile.replaceText("%@", JGTextManager.getInstance().getMainLanguage());
                // Items are replaced only for a full load or when TYPE_DEFAULT changed; they are
                // keyed by resource id, so a repeated resource keeps the last row read.
                items.clear();
                CursorReader cr = db.query(BackgroundNews.buildListQuery(currentVersion));
                if (cr.hasRows()) {
                    while (cr.moveToNext()) {
                        BackgroundNews item = new BackgroundNews(cr, 1, usingFallback, currentVersion);
                        item.setSpecs(btnOff, btnOn);
                        items.put(item.getResource(), item);
                    }
                }
                cr.close();
            }
            loadPackages(db);
            db.closeConnection();
        }
    }

    /**
     * Without both package tables, packageIndex stays null, both groups stay empty and
     * applyPackageStates is not run.
     */
    private void loadPackages(JGDatabase db) {
        SparseIntArray packagePriorities = null;
        packageIndex = null;
        packageGroups.get(defaultType).clear();
        packageGroups.get(extraType).clear();
        if (db.tableExistsInMain("paquetes_idx") && db.tableExistsInMain("paquetes")) {
            if (db.hasColumn("paquetes_idx", "prioridad")) {
                packagePriorities = new SparseIntArray();
            }
            // The prioridad column is selected only when present, which is why cursor column 2 is
            // read only when packagePriorities exists.
            CursorReader cr = db.query(String.format("SELECT id_paquete, cod_paquete%s FROM paquetes_idx", packagePriorities != null ? ", prioridad" : ""));
            packageIndex = new CaseInsensitiveMap<Integer>(cr.getCount());
            while (cr.moveToNext()) {
                // Codes map to package ids without regard to case; a repeated code keeps the last
                // id.
                packageIndex.put(cr.getStringAt(1), cr.getIntAt(0));
                if (packagePriorities != null)
                    packagePriorities.put(cr.getIntAt(0), cr.getIntAt(2));
            }
            cr.close();
            cr = db.query("SELECT type, id_paquete, id_item, activo FROM paquetes");
            Integer type;
            SparseArray<PackageEntry> pgroup;
            PackageEntry pentry;
            // Rows whose type is neither group key are skipped; within a group the local named
            // type holds the package id, and each item id appears once per package, a repeat
            // replacing the earlier state.
            while (cr.moveToNext()) {
                pgroup = packageGroups.get(cr.getIntAt(0));
                if (pgroup != null) {
                    type = cr.getIntAt(1);
                    pentry = pgroup.get(type);
                    if (pentry == null) {
                        pentry = new PackageEntry();
                        // SparseIntArray.get yields 0 for a package absent from paquetes_idx.
                        pentry.priority = packagePriorities != null ? packagePriorities.get(type) : 0;
                        pgroup.put(type, pentry);
                    }
                    pentry.addEntry(new ItemState(cr.getIntAt(2), cr.getIntAt(3)));
                }
            }
            cr.close();
            applyPackageStates();
        }
    }

    /**
     * One purchasable package: its items with their activo flags, plus the active state, priority
     * and purchase timestamp that applyPackageStates sets before sorting.
     */
    private class PackageEntry implements Comparable<PackageEntry> {
        SparseArray<ItemState> entries = new SparseArray<ItemState>();
        private boolean active = false;
        private int priority = 0;
        private long timestamp = 0;

        PackageEntry() { }

        /**
         * SparseArray keeps keys sorted, so items come back in ascending item id order.
         */
        List<ItemState> getEntries() {
            ArrayList<ItemState> result = new ArrayList<ItemState>(entries.size());
            for (int i = 0; i < entries.size(); i++)
                result.add(entries.valueAt(i));
            return(result);
        }

        void addEntry(ItemState item) {
            entries.put(item.id, item);
        }

        /**
         * Orders by priority ascending, then by timestamp ascending, so the oldest purchase comes
         * first among equal priorities.
         */
        @Override
        public int compareTo(PackageEntry another) {
            int rc = priority - another.priority;
            if (rc == 0) {
                rc = (another.timestamp == timestamp ? 0 : (timestamp > another.timestamp) ? 1 : -1);
            }
            return(rc);
        }
    }

    private class ItemState {
        private int id;
        private int flag;

        ItemState(int id, int flag) {
            this.id = id;
            this.flag = flag;
        }
    }

    /**
     * Every item first becomes visible in group 0, then only the default group's packages are
     * applied; extra-group packages are loaded but not used here.
     */
    private void applyPackageStates() {
        for (int i = 0; i < items.size(); i++) {
            BackgroundNews item = items.valueAt(i);
            item.setVisible(true);
            item.setGroup(0);
        }
        SparseArray<PackageEntry> pgroup = packageGroups.get(defaultType);
        for (int i = 0; i < pgroup.size(); i++) {
            // Priorities from loadPackages are zeroed here too, so the sort below orders entries
            // by purchase timestamp alone, with inactive entries at 0 sorting first.
            pgroup.valueAt(i).active = false;
            pgroup.valueAt(i).priority = 0;
            pgroup.valueAt(i).timestamp = 0L;
        }

        Integer id;
        PackageEntry pentry;
        if (packageState != null && !packageState.isEmpty()) {
            for (PurchaseList.Purchase purchase : packageState.getActive()) {
                // Purchases whose code is not in packageIndex, or whose package has no entries,
                // are ignored.
                id = packageIndex.get(purchase.getId());
                pentry = (id != null ? pgroup.get(id) : null);
                if (pentry != null) {
                    pentry.active = true;
                    pentry.timestamp = purchase.getTimestamp();
                }
            }
        }

        BackgroundNews item;
        ArrayList<PackageEntry> entries = new ArrayList<PackageEntry>(pgroup.size());
        for (int i = 0; i < pgroup.size(); i++)
            entries.add(pgroup.valueAt(i));
        Collections.sort(entries);
        // Each entry in sorted order gets the next rank, including inactive ones. With A inactive,
        // B active at 100 and C active at 50, the order is A, C, B: A's items stay in group 0, C's
        // get group 2 and B's group 3. An item in several packages takes the state of the last
        // entry, so the newest active purchase wins.
        int prio = 1;
        for (PackageEntry entry : entries) {
            for (ItemState pitem : entry.getEntries()) {
                item = items.get(pitem.id);
                if (item != null) {
                    if (entry.active) {
                        item.setGroup(prio);
                        // In an active package any nonzero flag shows the item; an inactive
                        // package hides it only for flag 1 and otherwise leaves the earlier
                        // setting.
                        item.setVisible(pitem.flag != 0);
                    } else {
                        item.setGroup(0);
                        if (pitem.flag == 1)
                            item.setVisible(false);
                    }
                }
            }
            prio++;
        }
    }



    public NewsManager() {
        loadState = 0;  // LOAD_IDLE
        // items and packageGroups must exist before load runs, since load clears and fills both.
        items = new SparseArray<BackgroundNews>();
        savedVersion = SettingsManager.getInstance().getInt("newsVersion", 0);
        currentVersion = -1;
        languages = JGTextManager.escapeHtml(SettingsManager.getInstance().getString("newsFields", ""));
        lastTimestamp = 0;
        queries = new ArrayList<JGDatabase.ResourceRef>(1);
        queries.add(BackgroundNews.imageFile);
        packageState = null;
        packageGroups = new SparseArray<SparseArray<PackageEntry>>(2);
        packageGroups.put(defaultType, new SparseArray<PackageEntry>());
        packageGroups.put(extraType, new SparseArray<PackageEntry>());
        load((Set<Object>)null);
        BackgroundNews.bitmapCache = new BitmapManager.BitmapLruCache<>(MemoryManager.getInstance().computeCacheSize(0.35f, 60 * 1024 * 1024));
    }

    /**
     * Runs while loadState is 3. When "updateFullVersionNews" is true or unset, the installed copy
     * is imported into the main one using the installed copy's languages and both types are
     * reported changed; otherwise the main copy syncs from the installed one, which fills changed,
     * and the installed file is deleted. Either way the preference is removed afterwards.
     */
    public Set<Object> updateDatabases() {
        loadState = 3;  // LOAD_UPDATE;
        JGDatabaseManager jgdm = JGDatabaseManager.getInstance();
        JGDatabase installed = jgdm.getDatabase(6);
        JGDatabase original = jgdm.getDatabase(5);

        Set<Object> changed = new HashSet<Object>(2);
        if (AppSettings.getPreferences().getBoolean("updateFullVersionNews", true)) {
            if (original != null) {
                installed.dropTemporaryTables();
                JGDatabase.importInto(
                        installed, original, true,
                        buildQueriesFor(installed.getMetadata().getString("languages", ""))
                );
            }
            changed.add(TYPE_DEFAULT);
            changed.add(TYPE_EXTRA);
        } else {
            original.syncFrom(installed, true, queries, changed, true, true);
            installed.deleteDatabase();
        }
        AppSettings.getPreferences().edit().remove("updateFullVersionNews").apply();
        loadState = 0;
        return(changed);
    }

    public void reload(Set<Object> changed) {
        load(changed);
        loadState = 0;  // LOAD_IDLE
    }

    /**
     * Returns false and reapplies nothing when the new active purchases match the current list;
     * the first call always applies.
     */
    public boolean setPackageState(PurchaseList packageState) {
        if (this.packageState != null && this.packageState.matchesList(packageState.getActive()))
            return(false);
        this.packageState = packageState;
        applyPackageStates();
        return(true);
    }

    /**
     * The source is opened only to read its "languages" metadata; the import writes into slot 5
     * and items stay unchanged until the next load or reload.
     */
    public synchronized boolean importDatabase(File source) {
        JGDatabase importer = new JGDatabase(source);
        JGDatabase original = JGDatabaseManager.getInstance().getDatabase(5);
        boolean result = (original != null &&
                JGDatabase.importFileInto(source, original, true, buildQueriesFor(importer.getMetadata().getString("languages", "")))
        );
        return(result);
    }

    /**
     * Returns a new list of visible items in BackgroundNews natural order.
     */
    public ArrayList<BackgroundNews> getVisibleItems() {
        ArrayList<BackgroundNews> result = new ArrayList<BackgroundNews>(items.size());
        BackgroundNews item;
        for (int i = 0; i < items.size(); i++) {
            item = items.valueAt(i);
            if (item.getVisible()) {
                result.add(item);
            }
        }
        Collections.sort(result);
        return(result);
    }

    /**
     * Refused while a reload is pending or an update runs; a busy state of 1 is allowed. On
     * success the state stays 2 until reload or endLoad, and the next load merges the new file.
     */
    public synchronized boolean installDatabase(File source) {
        if (loadState > 1)
            return(false);
        JGDatabase installed = JGDatabaseManager.getInstance().getDatabase(6);
        if (installed == null || !installed.replaceFile(source)) {
            return(false);
        }
        loadState = 2;  // LOAD_RELOAD;
        return(true);
    }

    public String getLanguages()    { return(languages); }
    public int getCurrentVersion()  { return currentVersion; }
    public int getSavedVersion()    { return savedVersion; }
    public synchronized long getLastTimestamp() { return lastTimestamp; }
    public boolean isFallback()     { return(usingFallback); }
    public boolean isBusy()         { return(loadState != 0); }     // LOAD_IDLE
    public void beginUpdate()       { loadState = 3; }              // LOAD_UPDATE
    /**
     * Returns how much the bitmap cache shrank, in the cache's own size units, after trimming
     * everything it allows.
     */
    public int measureCacheReduction() {
        int size = BackgroundNews.bitmapCache.getSize();
        BackgroundNews.bitmapCache.trimAll();
        return(size - BackgroundNews.bitmapCache.getSize());
    }
    public void beginLoad()         { loadState = 1; }              // LOAD_BUSY
    public void endLoad()           { loadState = 0; }              // LOAD_IDLE

    private SparseArray<BackgroundNews> items;
}
