/*
 * Manages one SQLite database file on Android, plus a folder of resource files (or an asset
 * prefix) that large blob columns are written out to. Callers pair open or openConnection with
 * closeConnection, and beginTransaction with commitTransaction or rollbackTransaction. The shared
 * counters openCount and txDepth decide when the real connection and the real transaction start
 * and end. Import and sync attach a second file under the alias db1 and move its tables and
 * resources into main inside one transaction. Then they detach and close. A nested Parcelable
 * carries only the file path, so an instance can be rebuilt elsewhere.
 */
package com.meldetec.library.extensions.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import com.meldetec.library.extensions.ParamMap;
import com.meldetec.library.extensions.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unused")
public class JGDatabase {

    /**
     * The target database file. Its path plus "-journal" gives journalFile, which deleteDatabase
     * removes along with it.
     */
    private final File dbFile;
    private final File journalFile;
    /**
     * Number of successful openConnection calls not yet matched by closeConnection. The
     * SQLiteDatabase is opened only when this goes from 0 to 1 and closed only when it returns to
     * 0. Nested helpers such as readTable or putTableValues can therefore open and close inside a
     * caller that already holds the connection.
     */
    private int openCount;
    /**
     * Nesting depth of beginTransaction. Only the outermost begin and the final commit or rollback
     * reach SQLiteDatabase; inner levels only move this counter.
     */
    private int txDepth;
    /**
     * When non-null, a missing dbFile is filled from this asset, and open() then refuses to create
     * an empty file.
     */
    private String assetPath;
    /**
     * When set, openResource reads from assets under this prefix instead of from resourceDir.
     * After either constructor, exactly one of resourcePrefix and resourceDir is non-null.
     */
    private String resourcePrefix;
    private AssetManager assets;
    /**
     * Null whenever openCount is 0. The query and exec helpers use it directly, so they are meant
     * to run between open and closeConnection.
     */
    private SQLiteDatabase db;
    private final File resourceDir;
    /**
     * Set by a rollback at an inner depth. The outermost commit then ends the transaction without
     * marking it successful, which discards all the nested work.
     */
    private boolean rollbackOnly;
    /**
     * Whether the file lives on external storage. Copying from the asset then requires the storage
     * state "mounted".
     */
    private boolean external;
    private final Object lock = new Object(); // Shared lock for accessing the database across multiple threads

    /**
     * Building a database from an asset file
     *
     * @param context        the context
     * @param fileName       database target file
     * @param useExternal    if use external storage
     * @param assetFile      the asset file to open (can be null)
     * @param assetResources use the asset resource folder
     */
    public JGDatabase(Context context, String fileName, boolean useExternal, String assetFile, boolean assetResources) {
        openCount = 0;
        txDepth = 0;
        db = null;
        assetPath = assetFile;
        rollbackOnly = false;
        external = useExternal;
        File basePath;

        // The base folder is the app's external files folder or its private data folder. The
        // database, journal and resource folder are all placed under it.
        if (useExternal) {
            basePath = context.getExternalFilesDir(null);
        } else {
            basePath = new File(context.getApplicationInfo().dataDir);
        }

        dbFile = new File(basePath, fileName);
        journalFile = new File(basePath, fileName + "-journal");
        // With assetResources, resources are read from an asset folder derived from the asset file
        // name (lower-cased, plus "_res/"). resourceDir stays null, so migrateResources and the
        // export helpers do nothing. Otherwise resources go to a sibling folder named after the
        // database file plus "_res".
        if (assetResources) {
            resourceDir = null;
            resourcePrefix = Utils.stripExtension(assetFile).toLowerCase() + "_res/";
        } else {
            resourceDir = new File(basePath, Utils.stripExtension(fileName) + "_res");
            resourcePrefix = null;
        }

        // The AssetManager is fetched only when something will be read from assets; otherwise
        // assets stays null.
        if (assetPath != null || resourcePrefix != null) {
            assets = context.getAssets();
        }
        // First-run copy. It happens only when an asset is given and the file is missing, and, for
        // external storage, only when that storage is mounted. An existing file is never
        // overwritten here.
        if (assetPath != null && !dbFile.exists() && (!useExternal || "mounted".equals(Environment.getExternalStorageState())))
            copyFromAssets();
    }

    /**
     * isInExternalDir returns false for a null context, so instances built from a bare File,
     * including those from JGDatabaseParcelable.openDatabase, have external set to false.
     */
    public JGDatabase(File database) {
        this(database, isInExternalDir(database, null));
    }

    /**
     * Case-insensitive prefix match of absolute paths against the app's external files folder. It
     * is false when that folder is unavailable.
     */
    private static boolean isInExternalDir(File file, Context context) {
        if (context == null)
            return false;
        File extDir = context.getExternalFilesDir(null);
        return extDir != null && file.getAbsolutePath().toLowerCase().startsWith(extDir.getAbsolutePath().toLowerCase());
    }

    /**
     * Without an asset path, open() always uses CREATE_IF_NECESSARY. The resource folder is
     * derived from the full database path plus "_res", next to the file.
     */
    private JGDatabase(File database, boolean useExternal) {
        String databasePath = database.getAbsolutePath();

        openCount = 0;
        txDepth = 0;
        db = null;
        assets = null;
        assetPath = null;
        external = useExternal;
        dbFile = database;
        journalFile = new File(databasePath + "-journal");
        resourceDir = new File(Utils.stripExtension(databasePath) + "_res");
        resourcePrefix = null;
        rollbackOnly = false;
        external = useExternal;
    }

    public JGDatabase(String databaseName, File targetFolder, boolean useExternal) {
        this(new File(targetFolder, databaseName), useExternal);
    }

    /**
     * Builds an instance on targetFile and imports tempDB into it. Returns the instance closed on
     * success, or null when importFile reports failure.
     */
    public static JGDatabase importDatabase(File tempDB, File targetFile, boolean replaceResFiles, ArrayList<ResourceRef> metaData) {
        JGDatabase db = new JGDatabase(targetFile);

        return importFile(tempDB, db, replaceResFiles, metaData) ? db : null;
    }

    /**
     * Opens the target with create allowed and attaches tempDB as db1. It moves db1.resources into
     * resources_ext and files, then recreates each db1 table missing from main and copies its
     * rows, inside one transaction. Tables already in main are left untouched. Afterwards it sets
     * metadata exported=1, detaches, closes and deletes tempDB. It returns false only when tempDB
     * is missing, opening fails or attaching fails.
     */
    public static boolean importFile(File tempDB, JGDatabase db, boolean replaceResFiles, ArrayList<ResourceRef> resMetaData) {

        if (tempDB.exists() && db.openConnection(true)) {
            // The connection opened above is closed here, so openCount stays balanced when ATTACH
            // fails.
            if (!(db.attachDatabase(tempDB, "db1"))) {
                db.closeConnection();
                return false;
            }
            // Metadata table names get the "db1." prefix so offloadLargeBlobs reads the attached
            // tables. replaceResFiles becomes uniqueItems, which stores every moved resource as
            // non-downloadable. With removeFromSource false, migrateResources drops db1.resources
            // after copying it.
            db.migrateResources("db1.resources", false, replaceResFiles, resMetaData != null ? qualifyEntries(resMetaData, "db1") : null);
            // Column 1 of sqlite_master is the original CREATE statement. Executed unqualified, it
            // creates the same table in main.
            CursorReader cr = db.query("SELECT tbl_name, sql FROM db1.sqlite_master where type = 'table'");
            if (db.beginTransaction()) {
                while (cr.moveToNext()) {
                    String tableName = cr.getStringAt(0);

                    // This runs after migrateResources, which may already have dropped
                    // db1.resources. Tables that step created in main, such as resources_ext,
                    // count as existing and are skipped.
                    if (!db.tableExistsInMain(tableName)) {
                        db.executeSql(cr.getStringAt(1));
                        db.executeSql(String.format("INSERT INTO %s SELECT * FROM db1.%s", tableName, tableName));
                    }
                }
                db.commitTransaction();
            }
            cr.close();
            // upsertValue writes to the main "metadata" table, so this relies on that table
            // existing in main, for example copied from db1 in the loop above.
            db.putMetadata("exported", "1");
            db.detach("db1");
            db.closeConnection();

            // delete temporary file
            if (!tempDB.delete())
                Log.e("JGDatabase", "cannot delete temp file " + tempDB.getAbsolutePath());

            return true;
        } else
            return false;
    }

    /**
     * Copies each reference with its table prefixed, e.g. "images" with prefix "db1" becomes
     * "db1.images". The other fields are kept, and the input list is not modified.
     */
    private static ArrayList<ResourceRef> qualifyEntries(ArrayList<ResourceRef> entries, String prefix) {
        ArrayList<ResourceRef> res = new ArrayList<>(entries.size());

        for (ResourceRef e : entries)
            res.add(new ResourceRef(prefix + "." + e.table, e.blobColumn, e.keyColumn, e.fileNameFormat));

        return res;
    }

    /**
     * Returns false for a null file, or when ATTACH fails, since executeSql logs the error and
     * returns false.
     */
    private boolean attachDatabase(File dbFile, String dbAlias) {
        return dbFile != null && executeSql("ATTACH DATABASE '" + dbFile.getAbsolutePath() + "' AS " + dbAlias);
    }

    /**
     * A qualified name is split at its last dot, so "db1.resources" checks table "resources" in
     * schema "db1". A name with no dot, or only a leading dot, is looked up in main.
     */
    private boolean tableExists(String table, boolean qualified) {

        if (qualified) {
            int lastPointPos = table.lastIndexOf(".");

            if (lastPointPos > 0)
                return tableExistsIn(table.substring(lastPointPos + 1), table.substring(0, lastPointPos));
            else
                return tableExistsInMain(table);
        } else
            return tableExistsInMain(table);
    }

    /**
     * Only the first nesting level touches the file. For an asset-backed instance with create
     * false, the flags omit CREATE_IF_NECESSARY, so a missing copy fails instead of producing an
     * empty database. A locked database is retried: tries drops 4,3,2,1,0 on five retries, each
     * preceded by a 100 ms sleep, and the sixth failure returns false. Any other SQLiteException
     * returns false at once without touching openCount.
     */
    private synchronized boolean openConnection(boolean create) {
        if (openCount == 0) {
            boolean retry;
            int tries = 5;

            do {
                retry = false;
                try {
                    if (!create && assetPath != null)
                        db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                    else
                        db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                } catch (SQLiteDatabaseLockedException ex) {
                    if (--tries >= 0) {
                        retry = true;
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            // An interrupted sleep is only logged; the loop still retries.
                            Log.e("JGDatabase", "database locked " + dbFile.getName());
                        }
                    } else
                        return false;
                } catch (SQLiteException ex) {
                    return false;
                }
            } while (retry);
        }

        // Incremented on every successful call, even when already open, so each call needs its own
        // closeConnection.
        openCount++;
        return true;
    }

    /**
     * db1.del_<table> lists rows deleted at the source, and main rows whose key columns match them
     * are removed. A missing del table counts as success. Example: table "clients" with key "id"
     * runs DELETE FROM [clients] WHERE [id] IN (SELECT [id] FROM db1.[del_clients]).
     */
    private boolean restoreDeletedTable(TableInfo table, String dbSource) {
        String tableName = "del_" + table.tableName;
        return !tableExistsIn(tableName, dbSource) || deleteMatching(table.tableName, dbSource + ".[" + tableName + "]", table.getColumns());
    }

    /**
     * The target's file, journal and resource folder are deleted first, so every source table is
     * recreated. importFile deletes the file it imports from, so on success the source database's
     * own file is removed.
     */
    public static boolean importInto(JGDatabase source, JGDatabase target, boolean replaceResFiles, ArrayList<ResourceRef> metaData) {
        if (target.exists())
            target.deleteDatabase();
        return importFile(source.dbFile, target, replaceResFiles, metaData);
    }

    /**
     * Same as importInto, but the source is a raw file, which is deleted after a successful
     * import.
     */
    public static boolean importFileInto(File tempDB, JGDatabase target, boolean replaceResFiles, ArrayList<ResourceRef> metaData) {
        if (target.exists())
            target.deleteDatabase();
        return importFile(tempDB, target, replaceResFiles, metaData);
    }

    /**
     * Reads every (id, size) pair and closes the cursor before exporting, so the chunk queries do
     * not run while this cursor is open. Returns true when there were rows; individual file write
     * errors do not change the result.
     */
    private boolean exportResourceRows(CursorReader cr, ResourceRef resRef) {
        if (cr.hasRows()) {
            ArrayList<Pair<String, Integer>> result = new ArrayList<>(cr.getCount());

            while (cr.moveToNext())
                result.add(new Pair<>(cr.getStringAt(0), cr.getIntAt(1)));
            cr.close();
            for (Pair<String, Integer> e : result)
                exportBlobChunks(e.first, e.second, resRef);

            return true;
        } else {
            cr.close();
            return false;
        }
    }

    /**
     * Collects the keys first, then fetches each blob whole with a parameterised query and writes
     * it to its resource file. A key whose row has vanished writes nothing. Returns true when the
     * first query had rows.
     */
    private boolean exportBlobRows(CursorReader cr, ResourceRef resRef) {
        if (cr.hasRows()) {
            ArrayList<String> result = new ArrayList<>(cr.getCount());

            while (cr.moveToNext())
                result.add(cr.getStringAt(0));
            cr.close();
            String[] args = new String[]{""};
            String query = String.format("SELECT [%s] FROM %s WHERE %s = ?", resRef.blobColumn, resRef.table, resRef.keyColumn);
            for (String e : result) {
                args[0] = e;
                cr = queryWithArgs(query, args);
                if (cr.moveToNext())
                    writeResourceFile(e, cr.getBlob(0), resRef);
                cr.close();
            }

            return true;
        } else {
            cr.close();
            return false;
        }
    }

    /**
     * Blobs larger than this (524288 bytes) are streamed in chunks of this size. The same value
     * separates the largest resources from the rest in migrateResources.
     */
    private static final int RESOURCE_EXT_BLOCK_LIMIT = 512 * 1024; // 512Kb

    /**
     * Reads the blob with SQL SubStr, using 1-based positions. Example, dataSize 1,200,000: blocks
     * start at 1 (524288 bytes), 524289 (524288) and 1048577 (1200000 - 1048577 + 1 = 151424),
     * which totals 1,200,000. A dataSize of 0 writes an empty file. On a write error, the partial
     * file is closed and deleted.
     */
    private void exportBlobChunks(String idResource, long dataSize, ResourceRef resRef) {
        File f = resourceFile(idResource, resRef);
        FileOutputStream fos;
        String blockQuery = "SELECT SubStr([" + resRef.blobColumn + "], %d, %d) FROM " + resRef.table + " WHERE " + resRef.keyColumn + " = ?";
        String[] params = {idResource};

        // Any previous file for this id is removed first. A failed delete is only logged.
        deleteOldFile(f);
        try {
            fos = new FileOutputStream(f);
        } catch (FileNotFoundException ex) {
            Log.e("JGDatabase", "Can't create resource file " + f.getAbsolutePath());
            return;
        }
        try {
            long position = 1;
            while (position <= dataSize) {
                long blockSize = RESOURCE_EXT_BLOCK_LIMIT;
                // Clamps the last block so it ends exactly at dataSize.
                if (position + blockSize - 1 > dataSize) {
                    blockSize = dataSize - position + 1;
                }
                CursorReader cr = queryWithArgs(String.format(blockQuery, position, blockSize), params);
                // A block query that returns no row is skipped, but position still advances, so
                // the loop always ends.
                if (cr.moveToNext()) {
                    byte[] blockData = cr.getBlob(0);
                    fos.write(blockData);
                }
                cr.close();
                position += blockSize;
            }
            fos.flush();
            fos.close();
        } catch (IOException ignored) {
            Log.e("JGDatabase", "Can't write to resource file " + f.getAbsolutePath());
            try {
                fos.close();
            } catch (IOException ignoredClose) {
            }
            deleteOldFile(f);
        }
    }

    /**
     * Returns true when the file is absent or was deleted, and false only when an existing file
     * could not be deleted.
     */
    private boolean deleteOldFile(File f) {
        if (f.exists() && !f.delete()) {
            Log.e("JGDatabase", "Can't delete old resource file " + f.getAbsolutePath());
            return false;
        }
        return true;
    }

    /**
     * Moves rows of resTable, which may be in an attached schema, into main.resources_ext in three
     * passes. First, rows over 512 KB are written to files in chunks. Second, rows over 32 KB or
     * of type 1 are written whole. Rows from both passes are inserted with NULL data and external
     * = 1, then deleted from the source. Last, the remaining rows are copied with their data and
     * external = 0. With uniqueItems, downloadable is stored as 0. Metadata references are
     * offloaded at the end.
     */
    private void migrateResources(String resTable, boolean removeFromSource, boolean uniqueItems, ArrayList<ResourceRef> resMetaData) {
        if (resourceDir == null) // No external resources in the folder
            return;
        if (!resourceDir.exists()) { // create the resource folder
            if (!resourceDir.mkdirs()) {
                Log.e("JGDatabase", "Can't create resource folder " + resourceDir.getAbsolutePath());
                return;
            }
        }

        if (tableExists(resTable, true)) {
            ResourceRef resContent = new ResourceRef(resTable, "data", "id_resource", null);

            // Prepare resources_ext table
            if (!tableExistsInMain("resources_ext")) {
                // When resources_ext already exists and removeFromSource is false, source rows
                // whose id is already present are deleted first. Otherwise the plain INSERTs below
                // would collide on the primary key id_resource.
                executeSql("CREATE TABLE resources_ext (id_resource INTEGER PRIMARY KEY NOT NULL, type INTEGER, dataSize INTEGER, scale REAL, downloadable BOOL, external BOOL, [data] BLOB)");
            } else if (!removeFromSource) { // Remove from the source the resources already in resources_ext
                executeSql(String.format("DELETE FROM %s WHERE [%s] IN (SELECT id_resource FROM resources_ext)", resContent.table, resContent.keyColumn));
            }

            // Export external resources first
            if (exportResourceRows(query(String.format(Locale.ENGLISH, "SELECT id_resource, dataSize FROM %s WHERE dataSize > %d%s", resContent.table, RESOURCE_EXT_BLOCK_LIMIT, uniqueItems ? "" : " AND downloable = 0")), resContent)) {

                // The files are written before this transaction. The insert into resources_ext and
                // the delete from the source are then grouped, and only when the export found
                // rows.
                if (beginTransaction()) {
                    executeSql(String.format(Locale.ENGLISH,
                                    "INSERT INTO resources_ext (id_resource, type, dataSize, scale, downloadable, external, data) " +
                                            "SELECT [%s], type, dataSize, scale, %s, 1 as external, NULL as dataN FROM %s WHERE dataSize > %d",
                            resContent.keyColumn, uniqueItems ? "0 as downloable" : "downloable",
                            resContent.table, RESOURCE_EXT_BLOCK_LIMIT)
                    );
                    executeSql(String.format(Locale.ENGLISH, "DELETE FROM %s WHERE dataSize > %d", resContent.table, RESOURCE_EXT_BLOCK_LIMIT));
                    commitTransaction();
                }
            }

            // 32768 bytes. Pass one has already removed rows over 512 KB, so this pass takes the
            // medium rows plus every type 1 row, whatever its size.
            final int DOWNLOADABLES_LIMIT = 32 * 1024;
            // Then export the medium sized and type 1 resources
            if (exportBlobRows(query(String.format(Locale.ENGLISH, "SELECT [%s] FROM %s WHERE (dataSize > %d OR type = 1)%s", resContent.keyColumn, resContent.table, DOWNLOADABLES_LIMIT, uniqueItems ? "" : " AND downloable = 0")), resContent)) {

                if (beginTransaction()) {
                    executeSql(String.format(Locale.ENGLISH,
                                    "INSERT INTO resources_ext (id_resource, type, dataSize, scale, downloadable, external, data) " +
                                            "SELECT [%s], type, dataSize, scale, %s, 1 as external, NULL as dataN FROM %s WHERE dataSize > %d OR type = 1",
                            resContent.keyColumn, uniqueItems ? "0 as downloable" : "downloable",
                            resContent.table, DOWNLOADABLES_LIMIT)
                    );
                    executeSql(String.format(Locale.ENGLISH, "DELETE FROM %s WHERE dataSize > %d OR type = 1", resContent.table, DOWNLOADABLES_LIMIT));
                    commitTransaction();
                }
            }

            // Now copy the non-external resources
            String resCopyQuery = String.format(
                    "INSERT INTO resources_ext (id_resource, type, dataSize, scale, downloadable, external, data) " +
                            "SELECT [%s], type, dataSize, scale, %s, 0 as external, [%s] FROM %s",
                    resContent.keyColumn, uniqueItems ? "0 as downloable" : "downloable", resContent.blobColumn, resContent.table);
            // With removeFromSource, rows are only copied and the source table is kept. Otherwise
            // the copy and the DROP of the source table share one transaction.
            if (removeFromSource) {
                executeSql(resCopyQuery);
            } else {
                if (beginTransaction()) {
                    executeSql(resCopyQuery);
                    executeSql("DROP TABLE IF EXISTS " + resContent.table);
                    commitTransaction();
                }
            }
        }
        // Look up external blob resources in the metadata
        offloadLargeBlobs(resMetaData);
    }

    /**
     * For a table that already exists, rows matching db1 on the key columns are deleted, then the
     * listed fields are inserted from db1, which replaces rows by key. A new table is made with
     * CREATE TABLE AS SELECT, which copies the columns and data but none of the keys or
     * constraints. Returns false if a statement fails.
     */
    private boolean copyTable(TableInfo table, String dbSource) {

        if (tableExistsInMain(table.tableName)) {
            return deleteMatching(table.tableName, dbSource + ".[" + table.tableName + "]", table.getColumns()) &&
                    executeSql(String.format("INSERT INTO [%s](%s) SELECT %s FROM [%s].[%s]", table.tableName, table.fieldList, table.fieldList, dbSource, table.tableName));
        } else {
            return executeSql(String.format("CREATE TABLE [%s] AS SELECT %s FROM %s.[%s]", table.tableName, table.fieldList, dbSource, table.tableName));
        }
    }

    /**
     * Synchronize with a downloaded database
     *
     * @param origin       the origin database descriptor
     * @param externalize  should the resources be externalized
     * @param metaData     metadata for export references.
     * @param selectedKeys a set to receive the keys of the modified tables
     * @param usePk        report the table type instead of the table name
     * @param usePaquetes  should use packages to track changes
     * @return false if restoring or copying a table failed
     */
    public boolean syncFrom(JGDatabase origin, boolean externalize, ArrayList<ResourceRef> metaData, Set<Object> selectedKeys, boolean usePk, boolean usePaquetes) {
        boolean ret = true;

        if (this.open()) {
            // ATTACH and DETACH are not allowed inside an open SQLite transaction. The attach
            // therefore happens before beginTransaction, and the detach after the commit or
            // rollback.
            if (this.attach(origin, "db1")) {
                // A "type" column in db1.import_data turns on table reporting and paquete
                // handling. Without it, tables are still synced but found stays false.
                boolean useImportData = hasColumn("import_data", "type", "db1");
                boolean usePaqueteData = useImportData && usePaquetes && tableExistsIn("paquetes", "db1");

                if (this.beginTransaction()) {
                    if (metaData != null)
                        offloadLargeBlobs(qualifyEntries(metaData, "db1"));
                    // Table names are lower-cased, and the WHERE uses that alias, so "Resources"
                    // in any case is excluded. The type column is appended only when present and
                    // read at index 3.
                    CursorReader cr = this.query(String.format("SELECT lower([table]) as [tableName], [pk], [fields] %s FROM db1.import_data WHERE tableName <> 'resources'", (useImportData ? ", [type]" : "")));
                    if (cr.getCount() > 0) {
                        ArrayList<TableInfo> restoreTables = new ArrayList<>(cr.getCount());
                        ArrayList<TableInfo> importTables = new ArrayList<>(cr.getCount());
                        SparseArray<TableInfo> paqueteData = null;

                        if (usePaqueteData)
                            paqueteData = new SparseArray<>(cr.getCount());
                        // A table is copied when db1 holds it, and its deletions are applied when
                        // db1 holds del_<table>. Either case marks it for reporting.
                        // SparseArray.put replaces, so two tables with the same type keep only the
                        // later one.
                        while (cr.moveToNext()) {
                            TableInfo table = new TableInfo(cr.getStringAt(0), cr.getStringAt(1), cr.getStringAt(2));
                            boolean found = false;
                            if (tableExistsIn(table.tableName, "db1")) {
                                importTables.add(table);
                                found = useImportData;
                            }
                            if (tableExistsIn("del_" + table.tableName, "db1")) {
                                restoreTables.add(table);
                                found = useImportData;
                            }
                            // only tables with a type column are reported
                            if (found) {
                                if (selectedKeys != null)
                                    selectedKeys.add(usePk ? cr.getIntAt(3) : table.tableName);
                                if (paqueteData != null) // import paquete data
                                    paqueteData.put(cr.getIntAt(3), table);
                            }
                        }
                        cr.close();

                        // All deletions are applied before any copy. The first failure stops its
                        // loop, and ret = false later rolls back the whole transaction.
                        for (TableInfo t : restoreTables)
                            if (!restoreDeletedTable(t, "db1")) {
                                ret = false;
                                break;
                            }
                        for (TableInfo t : importTables)
                            if (!copyTable(t, "db1")) {
                                ret = false;
                                break;
                            }

                        if (paqueteData != null) {
                            for (int v = 0; v < paqueteData.size(); v++) { // Copy paquetes relationships
                                TableInfo table = paqueteData.valueAt(v);

                                // Only single-column keys are handled. For type t, main paquetes
                                // rows whose id_item is among the deleted or modified keys are
                                // removed, then all db1 paquetes rows of type t are inserted.
                                if (table.getColumns().length == 1) {
                                    // remove deleted rows
                                    String keySource = "del_" + table.tableName;
                                    if (this.tableExistsIn(keySource, "db1")) // delete rows in paquetes
                                        this.executeSql(String.format(Locale.ENGLISH, "DELETE FROM paquetes WHERE type = %d AND id_item IN (SELECT %s FROM db1.[del_%s])", paqueteData.keyAt(v), table.pkColumns, table.tableName));
                                    // remove modified rows
                                    this.executeSql(String.format(Locale.ENGLISH, "DELETE FROM paquetes WHERE type = %d AND id_item IN (SELECT %s FROM db1.[%s])", paqueteData.keyAt(v), table.pkColumns, table.tableName));
                                    // Add modified rows
                                    this.executeSql(String.format(Locale.ENGLISH, "INSERT INTO paquetes (id_item, id_paquete, activo, type) SELECT id_item, id_paquete, activo, type FROM db1.paquetes WHERE type = %d", paqueteData.keyAt(v)));
                                }
                            }
                            // Recover paquetes_idx
                            if (tableExistsInMain("paquetes_idx") && tableExistsIn("paquetes_idx", "db1")) {
                                // OR IGNORE keeps main rows when a row from db1 conflicts with a
                                // unique key.
                                this.executeSql("INSERT OR IGNORE INTO paquetes_idx(id_paquete, cod_paquete) SELECT id_paquete, cod_paquete FROM db1.paquetes_idx");
                            }
                        }
                    } else
                        cr.close();
                    // Resource files whose id is missing from db1.nDel_resources are deleted, but
                    // their resources_ext rows are left. Then db1.resources is merged with
                    // externalize as uniqueItems, and metadata is replaced by id before
                    // committing.
                    if (ret) {
                        if (resourceDir != null) {
                            if (tableExistsIn("nDel_resources", "db1")) {
                                CursorReader externalCursor = this.query("SELECT id_resource FROM resources_ext WHERE NOT EXISTS (SELECT 1 FROM db1.nDel_resources where db1.nDel_resources.id_resource = resources_ext.id_resource )");
                                while (externalCursor.moveToNext())
                                    deleteResourceFile(externalCursor.getLongAt(0));
                                externalCursor.close();
                            }
                            if (tableExistsIn("resources", "db1"))
                                this.migrateResources("db1.resources", false, externalize, null);
                        }
                        copyTable(new TableInfo("metadata", "id", "id,value"), "db1");
                        this.commitTransaction();
                    } else {
                        // On failure, the caller's set is emptied so no table is reported as
                        // changed, and all steps since beginTransaction are rolled back.
                        if (selectedKeys != null)
                            selectedKeys.clear();
                        this.rollbackTransaction();
                    }
                }
                this.detach("db1");
            }
            this.closeConnection();
        }

        // ret changes only when a restore or copy fails, so it is still true when open or attach
        // fails.
        return ret;
    }

    public boolean detach(String dbAlias) {
        return executeSql("DETACH DATABASE " + dbAlias);
    }

    public boolean hasColumn(String table, String column) {
        return hasColumn(table, column, (String) null);
    }

    public boolean hasColumn(String tableName, String columnName, String qualifier) {
        String query = "PRAGMA " + (qualifier != null ? qualifier + "." : "") + "table_info('" + tableName + "')";
        Cursor c = db.rawQuery(query, null);

        if (c != null) {
            boolean found = false;

            columnName = columnName.toLowerCase();
            int nameIdx = c.getColumnIndex("name");
            while (c.moveToNext()) {
                String name = c.getString(nameIdx);

                if (columnName.equals(name.toLowerCase())) {
                    found = true;
                    break;
                }
            }
            c.close();
            return found;
        } else
            return false;
    }

    /**
     * Splits a qualified name at its last dot, as tableExists does, so "db1.images" checks schema
     * db1.
     */
    public boolean hasColumn(String table, String column, boolean qualified) {
        if (qualified) {
            int lastPointPos = table.lastIndexOf(".");

            if (lastPointPos > 0)
                return hasColumn(table.substring(lastPointPos + 1), column, table.substring(0, lastPointPos));
            else
                return hasColumn(table, column);
        } else
            return hasColumn(table, column);
    }

    /**
     * Arguments are bound to the placeholders. Any error, including a closed connection, is logged
     * and reported as false instead of being thrown.
     */
    public boolean executeSqlWithArgs(String command, Object[] args) {
        try {
            db.execSQL(command, args);
            return true;
        } catch (Exception ex) {
            Log.e("JGDatabase", String.format("execCommand: %s \n Error:%s", command, ex.getMessage()));
            return false;
        }
    }

    /**
     * SQLiteDatabase.replace returns the new row id, or -1 on error.
     */
    public long replaceRow(String table, ContentValues cv) {
        return db.replace(table, null, cv);
    }

    /**
     * The file is named by the plain decimal id, without fileNameFormat. It is null when resources
     * come from assets.
     */
    public File resourceFileById(long id) {
        return resourceDir != null ? new File(resourceDir, String.valueOf(id)) : null;
    }

    /**
     * Reads from assets under resourcePrefix, or from resourceDir, using the formatted file name.
     * Returns null for a null reference or any IOException. The caller closes the stream.
     */
    public InputStream openResource(String resId, ResourceRef resRef) {
        if (resRef == null)
            return null;

        try {
            InputStream result;

            if (resourcePrefix != null)
                result = assets.open(resourcePrefix + resRef.formatFileName(resId));
            else
                result = new FileInputStream(new File(resourceDir, resRef.formatFileName(resId)));
            return result;
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Returns the number of updated rows, or 0 on error. The upsert helpers read 0 as "no row" and
     * fall back to an insert.
     */
    public int updateRows(String table, ContentValues cv, String whereClause) {
        try {
            return db.update(table, cv, whereClause, null);
        } catch (Exception ex) {
            Log.e("JGDatabase", String.format("execUpdate: %s \nWhere: %s \nError:%s", table, whereClause, ex.getMessage()));
            return 0;
        }
    }

    public int updateRows(String table, ContentValues cv, String whereClause, String[] wArgs) {
        try {
            return db.update(table, cv, whereClause, wArgs);
        } catch (Exception ex) {
            Log.e("JGDatabase", String.format("execUpdate: %s \nWhere: %s \nError:%s", table, whereClause, ex.getMessage()));
            return 0;
        }
    }

    public int deleteRows(String table, String whereClause, String[] args) {
        return db.delete(table, whereClause, args);
    }

    public File fileInResourceFolder(String destName) {
        return resourceDir != null ? new File(resourceDir, destName) : null;
    }

    /**
     * Delete the resource file.
     *
     * @param id_resource resource identifier
     */
    private void deleteResourceFile(Long id_resource) {
        // Uses the plain decimal id as the name, matching resourceFileById and files written for
        // resources_ext.
        File oldFile = new File(resourceDir, String.valueOf(id_resource));
        deleteOldFile(oldFile);
    }

    public long insertRow(String table, ContentValues cv) {
        return db.insert(table, null, cv);
    }

    /**
     * Applies the reference's format, e.g. format "%s.png" with id "42" gives "42.png", and a null
     * format gives "42". Returns null when resources come from assets.
     */
    public File resourceFile(String resId, ResourceRef resRef) {
        return resourceDir != null ? new File(resourceDir, resRef.formatFileName(resId)) : null;
    }

    /**
     * On an SQL error, or with no open connection, the error is logged and a CursorReader over
     * null is returned instead of an exception.
     */
    public CursorReader queryWithArgs(String sqlCommand, String[] queryArgs) {

        try {
            return new CursorReader(db.rawQuery(sqlCommand, queryArgs), this);
        } catch (Exception ex) {
            Log.e("JGDatabase", String.format("execSelect with args: %s \n Error:%s", sqlCommand, ex.getMessage()));
            return new CursorReader(null, this);
        }
    }

    /**
     * Writes the whole blob in one call after removing any old file. IO errors are logged and the
     * stream is closed.
     */
    private void writeResourceFile(String id, byte[] data, ResourceRef ref) {
        File f = resourceFile(id, ref);

        deleteOldFile(f);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
            fos.write(data);
            fos.flush();
            fos.close();
        } catch (IOException ignored) {
            Log.e("JGDatabase", "Can't write to resource file " + f.getAbsolutePath());
            if (fos != null)
                try {
                    fos.close();
                } catch (IOException ignoredClose) {
                }
        }
    }

    /**
     * For each reference whose table and key column exist (schema-qualified names allowed), blobs
     * over 512 KB are exported in chunks and set to NULL. Every remaining non-null blob is then
     * exported whole, and the column is set to NULL. The data is left only in files named by
     * formatFileName.
     */
    private void offloadLargeBlobs(ArrayList<ResourceRef> resMetaData) {
        if (resMetaData != null)
            for (ResourceRef resRef : resMetaData)
                if (tableExists(resRef.table, true) && hasColumn(resRef.table, resRef.keyColumn, true)) {
                    CursorReader externalCursor = query(String.format(Locale.ENGLISH, "SELECT [%s], length([%s]) AS dataSize FROM %s WHERE dataSize > %d", resRef.keyColumn, resRef.blobColumn, resRef.table, RESOURCE_EXT_BLOCK_LIMIT));

                    if (exportResourceRows(externalCursor, resRef)) { // converted all external resources to files
                        executeSql(String.format(Locale.ENGLISH, "UPDATE %s SET [%s] = NULL WHERE length([%s]) > %d", resRef.table, resRef.blobColumn, resRef.blobColumn, RESOURCE_EXT_BLOCK_LIMIT));
                    }

                    // Export the remaining blobs
                    externalCursor = query(String.format("SELECT [%s] FROM %s WHERE [%s] IS NOT NULL", resRef.keyColumn, resRef.table, resRef.blobColumn));
                    if (exportBlobRows(externalCursor, resRef)) { // converted all external resources to files
                        executeSql(String.format("UPDATE %s SET [%s] = NULL", resRef.table, resRef.blobColumn));
                    }
                }
    }

    /**
     * Moves one stored blob from resources_ext to a file named by its id, then clears data and
     * sets external = 1. It does nothing when the row is missing or its data is already NULL.
     */
    public void externalizeResource(long idResource) {
        if (this.open()) {
            String key = String.valueOf(idResource);
            CursorReader cr = this.query("SELECT data FROM resources_ext WHERE id_resource = " + key + " AND data IS NOT NULL");

            if (cr.moveToNext()) {
                writeResourceFile(key, cr.getBlob(0), new ResourceRef("resources_ext", "data", "id_resource", null));
                cr.close();
                this.executeSql("UPDATE resources_ext SET data = NULL, external = 1 WHERE id_resource = " + key);
            } else
                cr.close();
            this.closeConnection();
        }
    }

    public void putAllMetadata(ParamMap metadata) {
        putTableValues(metadata, "metadata");
    }

    /**
     * For each entry, rows whose lower(id) equals the key get the new value; if none is updated, a
     * row is inserted with that id. The single ContentValues is reused, and "id" is removed after
     * each insert so the next update does not rewrite ids. An empty map never opens the database.
     */
    public void putTableValues(ParamMap data, String tableName) {
        if (data.size() > 0 && this.open()) {
            String[] id = new String[1];
            ContentValues values = new ContentValues(1);

            for (Map.Entry<String, String> e : data.entrySet()) {
                id[0] = e.getKey();
                values.put("value", e.getValue());
                if (this.updateRows(tableName, values, "lower(id) = ?", id) < 1) {
                    values.put("id", id[0]);
                    this.insertRow(tableName, values);
                    values.remove("id");
                }
            }
            this.closeConnection();
        }

    }

    /**
     * Returns false when not open. Only the outermost call starts a real transaction.
     */
    public synchronized boolean beginTransaction() {
        if (openCount > 0) {
            if (txDepth == 0) {
                db.beginTransaction();
            }
            txDepth++;
            return true;
        } else
            return false;
    }

    /**
     * Attaches the other instance's file under the alias on this connection. The child does not
     * need to be open.
     */
    public boolean attach(JGDatabase child, String childAlias) {
        return attachDatabase(child.dbFile, childAlias);
    }

    /**
     * Deletes the current database, journal and resource folder, then renames newFile into place.
     * File.renameTo returns false when the move fails, for example across file systems.
     */
    public boolean replaceFile(File newFile) {
        if (exists())
            deleteDatabase();

        return newFile.renameTo(dbFile);
    }

    /**
     * Errors are logged and returned as false, never thrown. A closed connection also gives false,
     * because the resulting NullPointerException is caught here.
     */
    public boolean executeSql(String command) {
        try {
            db.execSQL(command);
            return true;
        } catch (Exception ex) {
            Log.e("JGDatabase", String.format("execCommand w/o args: %s \n Error:%s", command, ex.getMessage()));
            return false;
        }
    }

    /**
     * The schema name is placed directly in the SQL, and the table name is compared lower-cased,
     * so the check ignores case.
     */
    public boolean tableExistsIn(String table, String schema) {
        Cursor c = db.rawQuery("SELECT DISTINCT tbl_name FROM " + schema + ".sqlite_master WHERE lower(tbl_name) = ?", new String[]{table.toLowerCase()});
        boolean exists = false;

        if (c != null) {
            if (c.getCount() > 0)
                exists = true;
            c.close();
        }
        return exists;
    }

    public CursorReader query(String sqlCommand) {
        try {
            return new CursorReader(db.rawQuery(sqlCommand, null), this);
        } catch (Exception ex) {
            Log.e("JGDatabase", String.format("execSelect %s \n Error:%s", sqlCommand, ex.getMessage()));
            return new CursorReader(null, this);
        }
    }

    public void putMetadata(String key, String value) {
        upsertValue(key, value, "metadata");
    }

    /**
     * The key is lower-cased for both the match and the inserted id, so later lower(id) lookups
     * find it, e.g. "Exported" is stored as "exported".
     */
    public void upsertValue(String key, String value, String tableName) {
        ContentValues values = new ContentValues(1);

        key = key.toLowerCase();
        values.put("value", value);
        if (this.updateRows(tableName, values, "lower(id) = ?", new String[]{key}) < 1) {
            values.put("id", key);
            this.insertRow(tableName, values);
        }
    }

    /**
     * Each call lowers the depth. Only at depth 0 is the transaction marked successful (unless
     * rollbackOnly) and ended. Inner commits just return true, and false is returned when the
     * connection is not open.
     */
    public synchronized boolean commitTransaction() {
        if (openCount > 0) {
            boolean ret = true;

            txDepth--;
            if (txDepth == 0) {
                try {
                    if (!rollbackOnly)
                        db.setTransactionSuccessful();
                } catch (Exception ex) {
                    ret = false;
                } finally {
                    db.endTransaction();
                }
                rollbackOnly = false;
            }
            return ret;
        } else
            return false;
    }

    public boolean exists() {
        return dbFile.exists();
    }

    public boolean tableExistsInMain(String table) {
        Cursor c = db.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE lower(tbl_name) = ?", new String[]{table.toLowerCase()});
        boolean exists = false;

        if (c != null) {
            if (c.getCount() > 0)
                exists = true;
            c.close();
        }
        return exists;
    }

    /**
     * Copies the asset in 4096-byte chunks, creating the parent folder if needed; a failed mkdirs
     * is only logged. If writing throws, os is still non-null in finally, so the partial file is
     * closed and deleted, and the outer catch returns false.
     */
    private boolean copyFromAssets() {
        if (assetPath != null)
            try {
                File dbFolder = dbFile.getParentFile();

                if (!dbFolder.exists() && !dbFolder.mkdirs())
                    Log.e("jgDatabase", "impossible to create path " + dbFolder.getAbsolutePath());
                InputStream is = assets.open(assetPath);
                FileOutputStream os = null;
                try {
                    os = new FileOutputStream(dbFile);
                    int readedBytes;
                    byte[] buffer = new byte[4096];

                    while ((readedBytes = is.read(buffer)) > 0)
                        os.write(buffer, 0, readedBytes);
                    os.flush();
                    os.close();
                    os = null;
                } finally {
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException ignored) {
                        }
                        if (!dbFile.delete())
                            Log.w("jgDatabase", "impossible to delete " + dbFile.getAbsolutePath());
                    }
                    is.close();
                }
                return true;
            } catch (IOException e) {
                Log.w("jgDatabase", "impossible to recreate database");
            }
        return false;
    }

    /**
     * A single key column uses an IN subquery; several use a correlated EXISTS. Example, fields
     * {a, b}, target t, source db1.[t]: DELETE FROM [t] WHERE EXISTS (SELECT 1 FROM db1.[t] tb
     * WHERE tb.[a] = [t].[a] AND tb.[b] = [t].[b]).
     */
    private boolean deleteMatching(String targetTable, String sourceTable, String[] fields) {

        String cmd;

        if (fields.length > 1)
            cmd = "DELETE FROM [" + targetTable + "] WHERE " + buildExistsClause(fields, targetTable, sourceTable);
        else
            cmd = String.format("DELETE FROM [%s] WHERE [%s] IN (SELECT [%s] FROM %s)", targetTable, fields[0], fields[0], sourceTable);
        return executeSql(cmd);
    }

    private String buildExistsClause(String[] fields, String localTable, String remoteTable) {
        StringBuilder ret = new StringBuilder();

        ret.append("EXISTS (SELECT 1 FROM ");
        ret.append(remoteTable);
        ret.append(" tb WHERE ");
        ret.append("tb.[");
        ret.append(fields[0]);
        ret.append("] = [");
        ret.append(localTable);
        ret.append("].[");
        ret.append(fields[0]);
        ret.append("]");
        for (int i = 1; i < fields.length; i++) {
            ret.append(" AND tb.[");
            ret.append(fields[i]);
            ret.append("] = [");
            ret.append(localTable);
            ret.append("].[");
            ret.append(fields[i]);
            ret.append("]");
        }
        ret.append(")");

        return ret.toString();
    }

    /**
     * Drops nDel_resources and import_data from this database. syncFrom reads these tables from
     * the attached database.
     */
    public void dropTemporaryTables() {
        if (this.open()) {
            this.executeSql("DROP TABLE IF EXISTS nDel_resources");
            this.executeSql("DROP TABLE IF EXISTS import_data");
            this.closeConnection();
        }
    }

    public ParamMap getMetadata() {
        return readTable("metadata");
    }

    public Object getLock() {
        return lock;
    }

    /**
     * Returns the id/value pairs of the table as a ParamMap, or null when the database cannot be
     * opened.
     */
    public ParamMap readTable(String tableName) {
        if (this.open()) {
            CursorReader cr = this.query(String.format("SELECT id,value FROM [%s]", tableName));
            ParamMap ret = new ParamMap(cr.getCount(), 1.0f);

            while (cr.moveToNext())
                ret.put(cr.getStringAt(0), cr.getStringAt(1));
            cr.close();
            this.closeConnection();

            return ret;
        } else
            return null;
    }

    /**
     * Opens without create, so an asset-backed instance fails when its file is missing instead of
     * producing an empty database.
     */
    public synchronized boolean open() {
        return openConnection(false);
    }

    /**
     * Only for asset-backed instances. The file is deleted and copied again; false is returned
     * when the delete fails or external storage is not mounted. The journal and resource folder
     * are not touched.
     */
    public boolean resetFromAsset() {
        if (assetPath != null) {
            if ((!dbFile.exists() || dbFile.delete()) && (!external || "mounted".equals(Environment.getExternalStorageState())))
                return copyFromAssets();
        }
        return false;
    }

    public File getDbParentDir() {
        return dbFile.getParentFile();
    }

    /**
     * At the outermost level, the transaction is ended without being marked successful, so SQLite
     * rolls it back. At inner levels, it only sets rollbackOnly for the final commit.
     */
    public synchronized boolean rollbackTransaction() {
        if (openCount > 0) {
            txDepth--;
            if (txDepth == 0)
                db.endTransaction();
            else
                rollbackOnly = true;

            return true;
        } else
            return false;
    }

    /**
     * Extra calls when the count is already 0 are ignored. The connection closes only when the
     * last holder releases it.
     */
    public synchronized void closeConnection() {
        if (openCount > 0) {
            openCount--;

            if (openCount == 0) {
                db.close();
                db = null;
            }
        }
    }

    /**
     * Deletes the files directly inside the resource folder (not recursively), then the folder and
     * the journal. Only the database file's deletion decides the result; the other failures are
     * only logged.
     */
    public boolean deleteDatabase() {
        // Delete resource folder
        if (resourceDir != null && resourceDir.exists()) {
            String[] files = this.resourceDir.list();
            for (String s : files) { // delete contents
                File del = new File(this.resourceDir, s);

                if (!del.delete())
                    Log.w("JGDatabase", "Can't delete resource file " + s);
            }
            if (!resourceDir.delete())
                Log.w("JGDatabase", "Can't delete resource folder " + resourceDir.getAbsolutePath());
        }
        if (journalFile.exists() && !journalFile.delete())
            Log.w("JGDatabase", "Can't delete journal file " + journalFile.getName());
        return dbFile.delete();
    }

    /**
     * One row of import_data: the table name, a comma-separated key column list, and a field list
     * used verbatim in SELECT and INSERT.
     */
    private class TableInfo {
        private String tableName;
        private String pkColumns;
        private String fieldList;

        TableInfo(String name, String keyFields, String fieldNames) {
            tableName = name;
            pkColumns = keyFields.trim();
            fieldList = fieldNames.trim();
            pkCache = null;
        }

        private String[] pkCache;

        /**
         * Splits the key list lazily and caches it, e.g. "id_a, id_b" gives ["id_a", "id_b"] after
         * trimming. A single column is already trimmed by the constructor.
         */
        String[] getColumns() {
            if (pkCache == null) {
                pkCache = pkColumns.split(",");
                if (pkCache.length > 1)
                    for (int i = 0; i < pkCache.length; i++)
                        pkCache[i] = pkCache[i].trim();
            }
            return pkCache;
        }
    }

    /**
     * Describes a blob column to export: a table that may be schema-qualified, the blob and key
     * columns, and an optional String.format pattern with one %s that turns the key into a file
     * name.
     */
    public static class ResourceRef {
        private String table;
        private String blobColumn;
        private String keyColumn;
        private String fileNameFormat;

        public ResourceRef(String table, String blobField, String keyField, String fileNameFormat) {
            this.table = table;
            blobColumn = blobField;
            keyColumn = keyField;
            this.fileNameFormat = fileNameFormat;
        }

        /**
         * Returns a new reference with the text replaced in every field; this instance is left
         * unchanged and a null format stays null.
         */
        public ResourceRef replaceText(String oldText, String newText) {
            return new ResourceRef(table.replace(oldText, newText), blobColumn.replace(oldText, newText), keyColumn.replace(oldText, newText), fileNameFormat != null ? fileNameFormat.replace(oldText, newText) : null);
        }

        String formatFileName(String resKey) {
            return fileNameFormat != null ? String.format(fileNameFormat, resKey) : resKey;
        }
    }

    /**
     * Carries only the database path. openDatabase rebuilds through the File constructor, so the
     * asset source and asset resources are not carried over, and external is false.
     */
    public static class JGDatabaseParcelable implements Parcelable {
        public static final Parcelable.Creator<JGDatabaseParcelable> CREATOR = new JGDatabaseParcelableCreator();
        private String path;

        JGDatabaseParcelable(Parcel in) {
            // Reads the value that writeToParcel wrote with writeValue. The two must keep the same
            // order and type.
            path = (String) in.readValue(String.class.getClassLoader());
        }

        public JGDatabaseParcelable(JGDatabase source) {
            path = source.dbFile.getAbsolutePath();
        }

        public JGDatabase openDatabase() {
            return path != null ? new JGDatabase(new File(path)) : null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeValue(path);
        }
    }

}
