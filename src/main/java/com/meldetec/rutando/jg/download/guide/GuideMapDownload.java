/*
 * Downloads the map tiles for a guide's rectangular areas into a per-map tile database, and
 * deletes stored tiles that are no longer retained. The constructor parses the area XML into
 * AreaEntry objects, each holding one tile range per zoom level. startDownload builds a pool of
 * reusable requests; scheduleRange then takes each area's ranges in order and either fetches one
 * package for the whole range, merged in from a temporary database, or fetches the range tile by
 * tile. Received tiles are buffered and written in one transaction once pendingBytes reaches
 * cacheThreshold or a range ends. Static methods raise or lower retainCount per range and queue
 * maps in pendingMaps, so pruneUnretained can delete rows whose count is below one, in batches of
 * 200, while pruning is enabled.
 */
package com.meldetec.rutando.jg.download.guide;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.Xml;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ParamMap;
import com.meldetec.library.extensions.SerialExecutor;
import com.meldetec.library.extensions.XmlAttributes;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.database.JGDatabaseManager;
import com.meldetec.library.extensions.geometry.MeshBuilder;
import com.meldetec.library.extensions.geometry.TileKey;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An instance runs at most one download: once finish has set finished, startDownload returns at
 * once. Any state other than 0 makes the next isStopped call end the work.
 */
public class GuideMapDownload {

    /* La cadena utilizada para eliminar las teselas en lote*/
    private static final String deleteTilesQuery = String.format("DELETE FROM tiles WHERE tileKey IN (%s)","SELECT tileKey FROM tilesInfo WHERE retainCount < 1 ORDER BY tileKey LIMIT 200");
    /* La cadena utilizada para eliminar la informacion de las teselas en lote*/
    private static final String deleteTilesInfoQuery = String.format("DELETE FROM tilesInfo WHERE tileKey IN (%s)","SELECT tileKey FROM tilesInfo WHERE retainCount < 1 ORDER BY tileKey LIMIT 200");
    /* Threshold de caché. Los cambios pendientes se escriben en disco una vez que hemos llegado a este valor. */
    private static final int cacheThreshold = defaultCacheLimit();
    /**
     * One static executor shared by every instance and by the pruning pass.
     */
    private static final SerialExecutor executor = new SerialExecutor("mapGuideDownloadExecutor");
    /* Lista de mapas pendientes de borrado; el acceso debe sincronizarse sobre la propia lista. */
    private static final SparseIntArray pendingMaps = new SparseIntArray();
    /**
     * Read and written under the class lock; pruneUnretained checks it between batches, so
     * clearing it stops a running pass.
     */
    private static boolean enabled = false;
    /**
     * True while a pruning pass is queued or running, so startPruning does not queue a second one.
     */
    private static boolean pruning = false;
    private Handler handler;
    private final int mapId;
    private String tileUrlTemplate, packageUrlTemplate;
    private JGDatabase database = null;
    private String tempFileName;
    // area
    private ArrayList<AreaEntry> areas;
    /**
     * totalTiles is the sum of every area's tileCount. completedTiles counts tiles stepped over
     * plus whole merged packages. expectedTiles is the size of the current range when a package
     * template exists and is zero otherwise. existingCount and previousExisting compare stored
     * counts between retries of one range.
     */
    private int totalTiles, completedTiles, previousExisting, existingCount, expectedTiles;
    private ArrayDeque<HttpRequest> requestQueue;
    private HttpRequest packageRequest;
    private boolean finished;
    private long currentKey;
    /**
     * currentX, currentY and currentKey form the cursor inside currentRange; areaIndex and
     * rangeIndex select the area and its zoom range.
     */
    private int areaIndex, concurrency, currentX, currentY;
    /**
     * Token and value pairs for replaceTokensArray; only the odd slots change, and they are filled
     * just before each URL is built.
     */
    private String[] tileUrlArgs = {"$x", "" /*[1]*/, "$y", ""/*[3],*/, "$z", ""/*[5]*/};
    private String[] packageUrlArgs = {"$z", "" /*[1]*/, "$l", ""/*[3]*/, "$t", ""/*[5]*/, "$w", ""/*[7]*/, "$h", ""/*[9]*/};
    /**
     * Keys already stored for the current range, split by their isNullData flag; they are cleared
     * and refilled for each range.
     */
    private HashSet<Long> existingKeys, nullKeys;
    private MeshBuilder currentRange;
    private int rangeIndex;
    private int pendingBytes; /* Bytes de teselas pendientes de escribir en disco */
    private ArrayList<TileEntry> pendingTiles;
    private boolean currentIsNull;
    private DownloadListener listener;
    private long lastProgressTime;
    private RequestDispatcher dispatcher;
    /**
     * Posted to the main-looper handler so throttled progress updates run on the main thread.
     */
    private Runnable progressRunnable = new UpdateRunnable(this);
    /**
     * 0 while running; stopWithStatus, cancelDownload and startDownload set other values, which
     * finish passes to the listener.
     */
    int state; // Estado de la descarga

    /* Construye la descarga del mapa de la guía con parámetros iniciales.
     */
    public GuideMapDownload(ParamMap iniParams)
    {
        // With no parameters the object is left unusable: state 2, mapId -1, and no handler or key
        // sets.
        if (iniParams == null)
        {
            state = 2;
            mapId = -1;
            return;
        }
        areas = parseAreas(iniParams.getString("area",""));
        // The map key and at least one parsed area are both required; otherwise the code falls
        // through to the same state 2 as null parameters.
        if (iniParams.containsKey("map") && areas != null)
        {
            mapId = iniParams.getInt("map",0);
            // The guide id names the temporary file, and the map id is used when idGuia is absent;
            // deleteTempDatabase relies on this name.
            tempFileName = "gd_" + iniParams.getString("idGuia",String.valueOf(mapId)) + ".tmp";
            pendingBytes = 0;
            state = 0;
            listener = null;
            finished = false;
            existingKeys = new HashSet<>(); nullKeys = new HashSet<>();
            handler = new Handler(Looper.getMainLooper());
            return;
        }
        areas = null;
        state = 2;
        mapId = -1;
    }
    /**
     * Parsea los rectangulos de area a partir de su XML.
     * Devuelve null si no hay áreas o si el XML no se puede leer.
     */
    public static ArrayList<AreaEntry> parseAreas(String str_areas)
    {
        XmlPullParser xml_element;
        ArrayList<AreaEntry> areas = null;
        // An empty string returns null before any parser is created.
        if (str_areas.length() == 0) return null;
        try {
            xml_element = Xml.newPullParser();
            // With namespace processing off, tag names are compared exactly as written.
            xml_element.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xml_element.setInput(new StringReader(str_areas));
            // If readAreas throws, areas stays null, so a malformed document is treated the same
            // as one with no areas.
            areas = readAreas(xml_element);
        }
        catch(org.xmlpull.v1.XmlPullParserException e){ Log.e("JGGuideMapDownload","error parsing areas " + e.getMessage());}
        catch(java.io.IOException e){ Log.e("JGGuideMapDownload","error parsing areas " + e.getMessage()); }
        return areas;
    }
    private static ArrayList<AreaEntry> readAreas(XmlPullParser p) throws IOException, XmlPullParserException {
        XmlAttributes atts;
        ArrayList<AreaEntry> list;
        atts = new XmlAttributes(p); list = new ArrayList<>();
        // nextTag moves to the root start tag; the loop then reads its children until the root's
        // END_TAG.
        p.nextTag(); // ir a la etiqueta raíz
        while (p.next() != XmlPullParser.END_TAG) //  por cada elemento hijo
            if (p.getEventType() == XmlPullParser.START_TAG)
            {
                String name = p.getName(); // obtener el nombre de la etiqueta.
                if (name.equals("area")) list.add(new AreaEntry(atts)); // añadir el área.
                // Skipping each child's content means the loop's END_TAG test meets the root's
                // end, not a child's. Children not named area are ignored.
                atts.skip(); // Salta su contenido.
            }
        // An empty list becomes null, so the constructor treats a root with no area children as
        // invalid.
        return list.size() > 0 ? list : null;
    }

    /**
     * Combines finished tiles with the fraction of the current package received; for example
     * completed 100, expected 50, subProgress 0.4, total 400 gives (100 + 20) / 400 = 0.3.
     * lastProgressTime holds the next allowed time, so updates come at most every 200 ms, and the
     * listener is called directly on the caller's thread.
     */
    private void reportProgress(float subProgress)
    {
        if (listener != null && lastProgressTime <= System.currentTimeMillis())
        {
            lastProgressTime = System.currentTimeMillis() + 200;
            listener.onProgressChanged(this, ((float)completedTiles + ((float)expectedTiles*subProgress)) / (float)totalTiles);
        }
    }

    public static void markPending(int map) {
        synchronized (pendingMaps) {
                if (pendingMaps.get(map, -1) == -1) pendingMaps.put(map, map);
        }
        // startPruning reads pruning and enabled, which are kept under the class lock.
        synchronized (GuideMapDownload.class) { startPruning(); }
    }

    /**
     * Attaches the temporary database as db1 and copies across only the rows whose keys are
     * missing, all in one transaction under the main database's lock. The connection is closed
     * even when the open or the attach fails.
     */
    private void mergeTempDatabase(JGDatabase tempDb)
    {
        synchronized (database.getLock()) {
            if (database.open() && database.attach(tempDb, "db1")) {
                if (database.beginTransaction()) {
                    // NOT EXISTS keeps every row already in the main tables, so a stored tile's
                    // image and its retainCount are never replaced by the package's copy.
                    database.executeSql("INSERT INTO tiles(tileKey, image) SELECT tileKey,image FROM db1.tiles WHERE NOT EXISTS (SELECT 1 FROM tiles WHERE TileKey = db1.tiles.tileKey)");
                    database.executeSql("INSERT INTO tilesInfo(tileKey, tileZoom, tileY, tileX, size, retainCount, [isNullData]) SELECT tileKey, tileZoom, tileY, tileX, size, retainCount, [isNullData] FROM db1.tilesInfo WHERE NOT EXISTS ( SELECT 1 FROM tilesInfo WHERE tileKey = db1.tilesInfo.tileKey)");
                    database.commitTransaction();
                }
                database.detach("db1");
            }
            database.closeConnection();
        }
    }

    /**
     * Runs once a range's package has downloaded. The package file is opened as a database by its
     * file name, merged, and then the range's expectedTiles move into completedTiles. Setting
     * expectedTiles to zero also stops cancelPackageRequest from cancelling a request that has
     * already finished.
     */
    void onPackageReceived(HttpRequest request, HttpResponse response) {
        JGDatabase tempDb;
        // Even when stopped, the response is reset before returning.
        if (isStopped()) {
            if (response != null) response.reset();
            return;
        }
        JGDatabaseManager manager = JGDatabaseManager.getInstance();
        tempDb = manager.createDatabase(8, manager.getResourcePath(8, request.getFile().getName()));
        mergeTempDatabase(tempDb);
        if (response != null) response.reset();
        completedTiles += expectedTiles; expectedTiles = 0;
        if (listener != null && lastProgressTime <= System.currentTimeMillis()) {
            lastProgressTime = System.currentTimeMillis() + 200;
            handler.post(progressRunnable);
        }
        // false advances to the next range rather than re-checking this one.
        scheduleRange(false);
    }

    /**
     * A null response, as produced by onError for 4xx codes, stores a TileEntry with no data.
     * flushPendingTiles then records it as null data, so needsDownload asks for it again on a
     * later pass.
     */
    void onTileReceived(HttpRequest request, HttpResponse response, DownloadCallback info) {
        TileEntry tile = info.pendingTile;

        tile.data = response != null ? response.getBytes() : null;
        pendingTiles.add(tile);

        pendingBytes += tile.byteSize();
        if (response != null) response.reset();
        // The request goes back into the pool before the cursor moves, so fetchTiles can reuse it
        // at once.
        requestQueue.push(request);
        // If the range still has tiles, fetching continues; otherwise the range may end, once
        // every request is back.
        if (incrementAndAdvance()) fetchTiles(); else maybeFinishQueue();
    }

    /**
     * Adds one to retainCount for every stored tile inside each range of each area, and sets
     * retainedExtra on the download's row in the attached database 0, all in one transaction.
     * Tiles not yet stored are not touched, because the UPDATE only changes existing rows.
     */
    public static void retainAreaTiles(ArrayList<GuideMapDownload.AreaEntry> areas, int mapId, GuideDownload download) {
        if (areas == null) return;
        JGDatabaseManager manager = JGDatabaseManager.getInstance();
        JGDatabase tileDb = manager.openDatabase(8, mapId, null);
        synchronized (tileDb.getLock()) {
            if (tileDb.open()) {
                JGDatabase guideDb = JGDatabaseManager.getInstance().getDatabase(0);
                tileDb.attach(guideDb, "db1");
                if (tileDb.beginTransaction()) {
                    Object[] args = new Object[5];
                    for (GuideMapDownload.AreaEntry area : areas) {
                        if (area.tileRanges == null) continue;
                        for (MeshBuilder range : area.tileRanges) {
                            args[0] = range.zoom;
                            args[1] = range.minX; args[2] = range.maxX;
                            args[3] = range.minY; args[4] = range.maxY;
                            tileDb.executeSqlWithArgs("UPDATE tilesInfo SET retainCount = retainCount + 1 "
                                    + "WHERE tileZoom = ? AND tileX >= ? AND tileX <= ? AND tileY >= ? AND tileY <= ?", args);
                        }
                    }
                    tileDb.executeSql("UPDATE db1.download SET retainedExtra = 1 WHERE id = " + download.getId());
                    download.setRetainedExtra(true);
                    tileDb.commitTransaction();
                }
                tileDb.detach("db1");
                tileDb.closeConnection();
            }
        }
        // Balances the openDatabase call above.
        manager.releaseDatabase(8, mapId);
    }

    /**
     * Only a real change acts: enabling queues a pass if maps are pending, and disabling makes a
     * running pass stop after its current batch.
     */
    public static synchronized void setEnabled(boolean e)
    {
        if (e != enabled) { enabled = e; startPruning();}
    }

    /**
     * tiles is keyed by tileKey, and tilesInfo by (tileZoom, tileY, tileX). Returns false only
     * when the database cannot be opened; with withTile false the connection is closed again after
     * the tables are created.
     */
    private boolean ensureTables(JGDatabase db,boolean withTile)
    {
        if  (db.open())
        {
            db.executeSql("CREATE TABLE IF NOT EXISTS tiles(tileKey integer primary key, image blob)");
            db.executeSql("CREATE TABLE IF NOT EXISTS tilesInfo(tileKey integer, tileZoom integer, tileY integer, tileX integer, size integer, retainCount integer, isNullData BOOL, PRIMARY KEY (tileZoom,tileY,tileX))");

            if (!withTile) db.closeConnection();

            return true;
        }
        else
            return false;
    }

    /**
     * Does the reverse of retainAreaTiles for one guide. It runs only when the guide row has
     * retainedTiles = 1 and a map of zero or more: it lowers retainCount over every range, clears
     * the flag in the same transaction, and then queues the map for pruning. When no row matches,
     * areas stays null and nothing changes.
     */
    public static void releaseGuideTiles(int idGuia)
    {
        ArrayList<AreaEntry> areas = null;
        int idMapa = 0;

        JGDatabase guideDb = JGDatabaseManager.getInstance().getDatabase(0);
        if (guideDb.open())
        {
            CursorReader cursor = guideDb.query("SELECT map, area FROM guias WHERE retainedTiles = 1 AND map >= 0 AND id_guia = " + idGuia);
            if (cursor.moveToNext()) { areas = parseAreas(cursor.getStringAt(1)); idMapa = cursor.getIntAt(0); }
            cursor.close();
            guideDb.closeConnection();
        }
        if (areas != null && idMapa >= 0)
        {
            JGDatabaseManager manager = JGDatabaseManager.getInstance();
            JGDatabase tileDb = manager.openDatabase(8, idMapa, null);
            synchronized (tileDb.getLock()) {
                if (tileDb.open()) {
                    tileDb.attach(guideDb, "db1");
                    if (tileDb.beginTransaction()) {
                        Object[] args = new Object[5];
                        for (GuideMapDownload.AreaEntry area : areas) {
                            if (area.tileRanges == null) continue;
                            for (MeshBuilder range : area.tileRanges) {
                                args[0] = range.zoom;
                                args[1] = range.minX; args[2] = range.maxX;
                                args[3] = range.minY; args[4] = range.maxY;
                                tileDb.executeSqlWithArgs("UPDATE tilesInfo SET retainCount = retainCount - 1 "
                                        + " WHERE tileZoom = ? AND tileX >= ? AND tileX <= ? AND tileY >= ? AND tileY <= ?", args);
                            }
                        }
                        tileDb.executeSql("UPDATE db1.guias SET retainedTiles = 0 WHERE id_guia = " + idGuia);
                        tileDb.commitTransaction();
                    }
                    tileDb.detach("db1");
                    tileDb.closeConnection();
                }
            }
            manager.releaseDatabase(8, idMapa);
            markPending(idMapa);
        }
    }

    /**
     * Moves to the next range of the current area, or re-checks the current one when repeating is
     * true. A re-check that finds the range incomplete retries it only if more tiles are stored
     * than at the last check. For example, with 80 stored after the first retry and
     * previousExisting 0, it retries; if the next check is still 80, it stops with state 6.
     */
    void scheduleRange(boolean repeating)
    {
        // flushPendingTiles(0) always writes the buffer and returns true, so any pending tiles
        // reach disk before the next range is counted.
        if (!isStopped() && flushPendingTiles(0)) {
            boolean retrying = false;
            if (repeating && !rangeFullyCached()) {
                if (existingCount == previousExisting) { stopWithStatus(6); return; }
                previousExisting = existingCount; retrying = true;
            }
            AreaEntry area = areas.get(areaIndex);
            // rangeIndex starts at -1 from nextArea, so the first call selects range 0.
            if (!retrying) { existingCount = 0; previousExisting = 0; rangeIndex++; }
            existingKeys.clear(); nullKeys.clear();
            // Past the area's last range, work goes back to the executor through StartRunnable.
            if (rangeIndex >= area.tileRanges.size()) {
                executor.execute(new StartRunnable(this));
            } else {
                currentRange = area.tileRanges.get(rangeIndex);
                // perTile: descargar tesela a tesela en lugar del paquete del rango
                boolean perTile = true, fullyBuffered = false;
                if (database.open()) {
                    if (packageUrlTemplate != null) {
                        CursorReader cursor = database.queryWithArgs("SELECT count(tileKey) FROM tilesInfo WHERE tileZoom = ? AND tileX >= ? AND tileX <= ? AND tileY >= ? AND tileY <= ?", new String[]{String.valueOf(currentRange.zoom), String.valueOf(currentRange.minX), String.valueOf(currentRange.maxX), String.valueOf(currentRange.minY), String.valueOf(currentRange.maxY)});
                        existingCount = cursor.moveToNext() ? cursor.getIntAt(0) : 0;

                        expectedTiles = currentRange.getTileCount();
                        // A package is chosen unless the stored count is more than 110% of the
                        // range's size; for example, 40 stored out of 100 gives 0.4, so the
                        // package is fetched. Without a package template, perTile stays true and
                        // expectedTiles is not updated.
                        perTile = existingCount / (float) expectedTiles > 1.1f;
                        fullyBuffered = existingCount == expectedTiles;
                        cursor.close();
                    }
                    if (!fullyBuffered && perTile) {
                        CursorReader cursor = database.queryWithArgs("SELECT tileKey, [isNullData] FROM tilesInfo WHERE tileZoom = ? AND tileX >= ? AND tileX <= ? AND tileY >= ? AND tileY <= ?", new String[]{String.valueOf(currentRange.zoom), String.valueOf(currentRange.minX), String.valueOf(currentRange.maxX), String.valueOf(currentRange.minY), String.valueOf(currentRange.maxY)});
                        // Loading the keys is skipped when every tile of the range is already
                        // stored.
                        fullyBuffered = cursor.getCount() == currentRange.getTileCount();
                        if (!fullyBuffered)
                            while (cursor.moveToNext())
                                (cursor.getBooleanAt(1) ? nullKeys : existingKeys).add(cursor.getLongAt(0));
                        cursor.close();
                    }
                    database.closeConnection();
                    // A fully stored range is skipped by recursing to the next one. If the
                    // database does not open, the key sets stay empty and every tile of the range
                    // is requested.
                    if (fullyBuffered) { scheduleRange(false); return; }
                }
                if (perTile) startTileRange();
                else downloadPackage();
            }
        }
    }

    /**
     * Writes the buffer only when pendingBytes is at least minPending; with 0 it always writes.
     * pendingBytes counts only image bytes, so tiles with no data never reach the threshold on
     * their own. The buffer is cleared even if the open or the transaction fails, and the method
     * returns true in every case.
     */
    private boolean flushPendingTiles(int minPending)
    {
        if (pendingBytes < minPending) return true; else pendingBytes = 0;
        Object[] tileArgs = new Object[2];
        Object[] infoArgs = new Object[6];
        synchronized (database.getLock()) {
            if (database.open() && database.beginTransaction())
            {
                for (TileEntry tile : pendingTiles) {
                    if (tile.data != null) { tileArgs[0] = tile.tileKey; tileArgs[1] = tile.data; database.executeSqlWithArgs("INSERT OR REPLACE INTO tiles(tileKey, image) VALUES (?,?)", tileArgs); }
                    // A tile that was not stored as null data gets a fresh info row, with
                    // isNullData 1 when no image came back. A tile that was stored as null data
                    // only has its size updated, so its stored isNullData flag stays as it was.
                    if (!tile.nullData) {
                        infoArgs[0] = tile.tileKey; infoArgs[1] = tile.tileZoom;
                        infoArgs[2] = tile.tileX; infoArgs[3] = tile.tileY;
                        infoArgs[4] = tile.byteSize(); infoArgs[5] = tile.data != null ? 0 : 1;
                        database.executeSqlWithArgs("INSERT OR REPLACE INTO tilesInfo(tileKey, tileZoom, tileX, tileY, size, retainCount , isNullData) VALUES (?, ?, ?, ?, ?, 0, ?)", infoArgs);
                    }
                    else { tileArgs[0] = tile.byteSize(); tileArgs[1] = tile.tileKey; database.executeSqlWithArgs("UPDATE tilesInfo SET size = ? WHERE tileKey = ?", tileArgs); }
                }
                database.commitTransaction();
            }
            database.closeConnection();
        }
        pendingTiles.clear();
        return true;
    }

    /**
     * Synchronized with isStopped and finish, so the new state and the finish call happen
     * together.
     */
    final synchronized void stopWithStatus(int newState) { state = newState; finish(); }

    /**
     * Counts the tile under the cursor as done, posts progress with the 200 ms throttle, and moves
     * the cursor; it returns false when the cursor was already on the range's last tile.
     */
    private boolean incrementAndAdvance()
    {
        completedTiles++;
        if (listener != null && lastProgressTime <= System.currentTimeMillis()) {
            lastProgressTime = System.currentTimeMillis() + 200;
            handler.post(progressRunnable);
        }
        return advanceArea();
    }

    private void maybeFinishQueue()
    {
        // The range ends only when every pooled request is back in the queue, so no tile is still
        // in flight; the last request to return sends ResetRunnable.
        if (requestQueue.size() == concurrency) executor.execute(new ResetRunnable(this));
    }

    private static int defaultCacheLimit()
    {
        return 3072*100;
    }
    private static synchronized boolean isEnabled() { return enabled; }

    /**
     *  Comienza a descargar las teselas del rango actual.
     */
    private void startTileRange()
    {
        // Scanning starts at the range's minimum corner; only the zoom argument is fixed for the
        // whole range.
        currentX = currentRange.minX; currentY = currentRange.minY;
        tileUrlArgs[5] = String.valueOf(currentRange.zoom);
        currentKey = TileKey.of(currentX, currentY, currentRange.zoom);
        fetchTiles();
    }

    /**
     * Gives each idle pooled request the next tile that needs fetching and dispatches it, writing
     * the buffer first if it has passed cacheThreshold. When the pool empties, the cursor stays on
     * the tile just dispatched, and the next onTileReceived moves past it; with an empty pool on
     * entry, nothing is sent.
     */
    private void fetchTiles()
    {
        if (!isStopped() && flushPendingTiles(cacheThreshold))
        {
            boolean done = requestQueue.size() == 0;

            while (!done) {
                // Buscar la siguiente tesela para descargar y abortar si no quedan teselas
                while (!needsDownload()) { if (!incrementAndAdvance()) { maybeFinishQueue(); return; } }
                HttpRequest req = requestQueue.pop(); done = requestQueue.size() == 0;
                try {
                    tileUrlArgs[1] = String.valueOf(currentX); tileUrlArgs[3] = String.valueOf(currentY);
                    DownloadCallback info = (DownloadCallback) req.getListener();
                    req.setUrl(new URL(JGTextManager.replaceTokensArray(tileUrlTemplate, tileUrlArgs)));
                    // Three attempts per tile: onError resends while retriesLeft is above 1.
                    info.retriesLeft = 3;
                    info.pendingTile = new TileEntry(currentKey, currentX, currentY, currentRange.zoom, currentIsNull);
                    dispatcher.executeAndWait(req);
                } catch (MalformedURLException error) { requestQueue.push(req); done = false; Log.e("JGGuideMapDownload", "error in url map " + error.getMessage());
                }
                if (done) return; if (!incrementAndAdvance()) { maybeFinishQueue(); return; } }
        }
    }

    /**
     * Builds the package URL from the zoom, the minimum x and y, and the range's width and height.
     * The response is saved in the database's folder under a name made from those values, which
     * onPackageReceived later opens as the temporary database. A malformed URL falls back to
     * fetching the range tile by tile.
     */
    private void downloadPackage()
    {
        packageUrlArgs[1] = String.valueOf(currentRange.zoom);
        packageUrlArgs[3] = String.valueOf(currentRange.minX);
        packageUrlArgs[5] = String.valueOf(currentRange.minY);
        packageUrlArgs[7] = String.valueOf(currentRange.getWidth());
        packageUrlArgs[9] = String.valueOf(currentRange.getHeight());
        try {
            packageRequest.setUrl(new URL(JGTextManager.replaceTokensArray(packageUrlTemplate,packageUrlArgs)));
            packageRequest.setFile(new File(database.getDbParentDir(),JGTextManager.replaceTokensArray("$l_$t_$w_$h.pkg",packageUrlArgs)));
            ((DownloadCallback)packageRequest.getListener()).retriesLeft = 5;
            dispatcher.executeAndWait(packageRequest);
        } catch(MalformedURLException error) { prepareTileRange(); }
    }

    /**
     * Also records whether the tile is stored as null data, for the TileEntry built in fetchTiles.
     * A tile is fetched if it is not stored at all or is stored as null data.
     */
    private boolean needsDownload() {
        currentIsNull = this.nullKeys.contains(currentKey);
        return !existingKeys.contains(currentKey) || currentIsNull;
    }

    /**
     * expectedTiles stays zero when there is no package template, so packageRequest, which is then
     * never created, is never touched.
     */
    private void cancelPackageRequest() { if (expectedTiles != 0) packageRequest.cancel(); }

    /**
     * The first call after state leaves 0 runs finish; the finished flag keeps later calls from
     * running it again.
     */
    private synchronized boolean isStopped() { if (state != 0) { if (!finished) finish(); return true; } else return false; }

    /**
     * Sets the database field that the range, flush and merge methods use, and creates both tables
     * if missing.
     */
    final boolean openDatabase()
    {
        database = JGDatabaseManager.getInstance().openDatabase(8,mapId,null);
        synchronized (database.getLock()) { return (database != null) && ensureTables(database,false); }
    }
    /**
     * Takes the first pending map and repeats: count the unretained rows, and drop the map from
     * pendingMaps once the count is zero; otherwise delete ceil(count / 200) batches, for example
     * 450 rows giving 3 batches, with a 100 ms pause between batches. After each map it calls
     * itself for the next, and it stops when pruning is disabled or no map remains.
     */
    static void pruneUnretained() {
        int map;
        synchronized (GuideMapDownload.class) {
            if (!enabled || pendingMaps.size() == 0) { pruning = false; return; }
            pruning = true;
        }
        synchronized (pendingMaps) { map = pendingMaps.keyAt(0); }
        int tiles, batches;
        JGDatabase db = JGDatabaseManager.getInstance().openDatabase(8,map,null);
        if (db.open()) {
            do {
                // Counting and removing the entry under the pendingMaps lock means a markPending
                // for this map either comes before the count, which then sees its rows, or after
                // the delete, which adds the map back.
                synchronized (pendingMaps) {
                    synchronized(db.getLock()) {
                        CursorReader c = db.query("SELECT COUNT(tileKey) FROM tilesInfo WHERE retainCount < 1");
                        tiles = c.moveToNext() ? c.getIntAt(0) : 0; c.close();
                    }
                    // Si no quedan teselas sin retener hemos terminado con este mapa
                    if (tiles == 0) {
                        pendingMaps.delete(map);
                        break;
                    }
                }

                batches = tiles / 200 + (((tiles % 200) != 0) ? 1 : 0);
                // Borra por lotes, comprobando entre lotes si el borrado sigue habilitado
                if (isEnabled()) {
                    for (int batch = 0; batch < batches; batch++) {
                        synchronized (db.getLock()) { db.executeSql(deleteTilesQuery); db.executeSql(deleteTilesInfoQuery); }
                        try { Thread.sleep(100); } catch (InterruptedException ex) { Log.d("JGGuideMapDownload", "Thread interrupted"); }
                        // startPruning does nothing while disabled, so clearing pruning here lets
                        // a later setEnabled(true) start a new pass.
                        if (!isEnabled()) { db.closeConnection(); JGDatabaseManager.getInstance().releaseDatabase(8,map); synchronized (GuideMapDownload.class) { pruning = false; startPruning(); } return; }
                    }
                }
            } while (isEnabled());
            db.closeConnection();
        }
        JGDatabaseManager.getInstance().releaseDatabase(8,map);
        // Continue pruning other databases
        pruneUnretained();
    }

    /**
     * Skips areas whose tileCount is zero, which also covers areas with no ranges; once past the
     * last area, the download finishes.
     */
    final void nextArea() {
        if (isStopped()) { return; }
        do { areaIndex++; if (areaIndex == areas.size()) { finish(); return; } } while (areas.get(areaIndex).tileCount == 0);
        rangeIndex = -1;
        scheduleRange(false);
    }
    /**
     * Scans row by row, including the max values: for x 3..4 and y 7..8 the order is (3,7), (4,7),
     * (3,8), (4,8), and the next call returns false.
     */
    private boolean advanceArea() {
        if (currentX == currentRange.maxX) {
            if (currentY == currentRange.maxY) return false; else { currentX = currentRange.minX; currentY++; }
        }
        else currentX++;
        currentKey = TileKey.of(currentX, currentY, currentRange.zoom);
        return true;
    }
    /**
     * On a stop, it cancels any package in flight and queues the map so that tiles fetched but not
     * retained can be pruned. On success, it writes the remaining buffer. It then releases the
     * database once and tells the listener, calling onUpdated for state 0 and onStatusChanged
     * otherwise.
     */
    final synchronized void finish() {
        finished = true;
        if (state != 0) {
            cancelPackageRequest(); markPending(mapId);
        } else if (!flushPendingTiles(0)) return;
        if (database != null) { JGDatabaseManager.getInstance().releaseDatabase(8,mapId); database = null; }
        if (listener != null) { if (state == 0) listener.onUpdated(this); else listener.onStatusChanged(this, state); }
    }
    /**
     * Unlike reportProgress, this is not throttled and ignores any partial package.
     */
    final void reportCurrentProgress() { if (listener != null) listener.onProgressChanged(this,(float)completedTiles/(float)totalTiles); }
    /**
     * Every caller holds the class lock, so the pruning and enabled checks and the queuing happen
     * as one step.
     */
    private static void startPruning() { if (!pruning && enabled && pendingMaps.size() > 0) executor.execute(new ServiceStartRunnable()); }
    /**
     * Loads the stored keys, split by null flag, for the current range and then starts the
     * tile-by-tile scan.
     */
    final void prepareTileRange() {
        if (database.open()) {
            CursorReader c = database.queryWithArgs("SELECT tileKey, [isNullData] FROM tilesInfo WHERE tileZoom = ? AND tileX >= ? AND tileX <= ? AND tileY >= ? AND tileY <= ?", new String[] { String.valueOf(currentRange.zoom), String.valueOf(currentRange.minX), String.valueOf(currentRange.maxX), String.valueOf(currentRange.minY), String.valueOf(currentRange.maxY) });
            while (c.moveToNext())
                (c.getBooleanAt(1) ? nullKeys : existingKeys).add(c.getLongAt(0));
            c.close();
            database.closeConnection();
        }
        startTileRange();
    }
    /**
     * Refreshes existingCount for scheduleRange's retry check. Before the first range, when
     * rangeIndex is -1, it reports true so no retry is tried; if the database does not open, it
     * reports false.
     */
    private boolean rangeFullyCached() {
        if (rangeIndex >= 0 && database.open()) {
            CursorReader c = database.queryWithArgs("SELECT count(tileKey) FROM tilesInfo WHERE tileZoom = ? AND tileX >= ? AND tileX <= ? AND tileY >= ? AND tileY <= ?", new String[] { String.valueOf(currentRange.zoom), String.valueOf(currentRange.minX), String.valueOf(currentRange.maxX), String.valueOf(currentRange.minY), String.valueOf(currentRange.maxY) });
            existingCount = c.moveToNext() ? c.getIntAt(0) : 0;
            c.close(); database.closeConnection();
            return currentRange.getTileCount() == existingCount;
        } else return rangeIndex < 0;
    }

    public void setListener(DownloadListener l) { listener = l; }
    /**
     *  Start downloading tiles and any associated map packages for the given guide map.
     */
    public synchronized void startDownload(String tileUrls, String packageUrl, RequestDispatcher dispatcher, int priority, int parallelism) {
        // Once finished, later calls are ignored.
        if (finished) return;
        if (tileUrls == null || tileUrls.length() == 0) state = 4;
        if (state == 0) {
            totalTiles = 0; completedTiles = 0;
            for (AreaEntry area : areas) totalTiles += area.tileCount;
            // Areas with no tiles finish at once with state 0, so the listener gets onUpdated.
            if (totalTiles == 0) { finish(); return; }

            areaIndex = -1;

            packageUrlTemplate = packageUrl;
            tileUrlTemplate = tileUrls;
            // -1 selects the default priority of 3.
            if (priority == -1) priority = 3;
            this.dispatcher = dispatcher;
            lastProgressTime = System.currentTimeMillis() + 200;
            previousExisting = 0; existingCount = 0;
            // At least one request is pooled, even when parallelism is zero or negative.
            concurrency = Math.max(parallelism, 1);
            requestQueue = new ArrayDeque<>(parallelism);
            pendingTiles = new ArrayList<>();
            for (int i = 0; i < concurrency; i++) {
                HttpRequest req = new HttpRequest(1, priority,null);
                req.setFile((File) null);
                req.setNoCookies(true);
                // Each pooled request keeps its own DownloadCallback, which carries the tile it is
                // fetching.
                req.setListener(new DownloadCallback());
                requestQueue.push(req);
            }
            if (packageUrlTemplate != null) {
                packageRequest = new HttpRequest(1, priority,null);
                packageRequest.setNoCookies(true);
                packageRequest.setListener(new ProgressCallback());
            }
            // areaIndex was set to -1 above, so the first increment in nextArea selects area 0.
            executor.execute(new RetryRunnable(this));
        } else executor.execute(new VerifyRunnable(this));
    }
    /**
     * Acts only while state is 0. Before finishing, it sets state 1 so the next isStopped ends the
     * work; after a successful finish, it queues the map for pruning instead.
     */
    public synchronized void cancelDownload() { if (state == 0) { if (finished) markPending(mapId); else state = 1; } }
    public void deleteTempDatabase() {
        JGDatabaseManager manager = JGDatabaseManager.getInstance();
        JGDatabase tempDb = manager.createDatabase(8,manager.getResourcePath(8,tempFileName));
        if (tempDb.exists()) tempDb.deleteDatabase();
    }
    public ArrayList<AreaEntry> getAreas() { return areas; }
    public int getStatus() { return state; }
    public int getMapId() { return mapId; }

    // --------------------------------------------------------------------------------------------

    private static class AreaEntry {
        ArrayList<MeshBuilder> tileRanges;
        int tileCount;

        AreaEntry(XmlAttributes par) {
            int zmin = par.getInt("zmin", 0), zmax = par.getInt("zmax", 28);
            double xmin = par.getDouble("xmin", 0.0), xmax = par.getDouble("xmax", 0.0), ymin = par.getDouble("ymin", 0.0), ymax = par.getDouble("ymax", 0.0);
            int zcount = zmax - zmin + 1; tileCount = 0;
            if (zcount > 0) {
                tileRanges = new ArrayList<>(zcount);
                while (zmin <= zmax)
                {
                    MeshBuilder r = MeshBuilder.fromBounds(xmin,ymin,xmax,ymax,zmin);
                    tileCount += r.getTileCount();
                    tileRanges.add(r);
                    zmin++;
                }

            } else tileRanges = null;
        }
    }

    /**
     * nullData tells whether the key was stored as null data when the tile was dispatched, not
     * whether this response had data; byteSize is 0 when there is no image.
     */
    private static class TileEntry {
        private byte[] data;
        private boolean nullData;
        private long tileKey;
        private int tileX, tileY, tileZoom;
        TileEntry(long key, int x, int y, int zoom, boolean isNull) { tileKey = key; tileX = x; tileY = y; tileZoom = zoom; nullData = isNull; }
        public int byteSize() { return data != null ?  data.length : 0; }
    }

    /**
     * One instance per pooled request, reused for each tile; fetchTiles resets pendingTile and
     * retriesLeft before every dispatch.
     */
    class DownloadCallback extends RequestListenerAdapter {
        final GuideMapDownload mapDownload = GuideMapDownload.this;
        private GuideMapDownload.TileEntry pendingTile;
        private int retriesLeft;

        private DownloadCallback() { }

        @Override
        public void onError(HttpRequest request, int errorType, int code, ParamMap params) {
            // A 4xx code with errorType 3 counts as success with no response, so the tile is
            // stored without an image. Other errors resend while retriesLeft is above 1: starting
            // at 3, that means three attempts before ErrorRunnable.
            if (errorType == 3 && code >= 400 && code < 500) {
                onSuccess(request,null);
            }
            else
                if (retriesLeft > 1) { retriesLeft--; dispatcher.executeAndWait(request); }
                else executor.execute(new ErrorRunnable(this));
        }
        @Override
        public void onSuccess(HttpRequest request, HttpResponse response)
        {
            // Completion handling is moved onto the shared executor, not run on the callback's
            // thread.
            executor.execute(new ItemCompleteRunnable(this, request, response));
        }
    }

    /**
     * Used only for the package request. It inherits onError, so a 4xx code on the package also
     * ends in CompleteRunnable, with a null response.
     */
    class ProgressCallback extends DownloadCallback {
        private ProgressCallback() { super(); }

        @Override
        public void onProgress(HttpRequest request, float progress) { reportProgress(progress); }
        @Override
        public void onSuccess(HttpRequest request, HttpResponse response) { executor.execute(new CompleteRunnable(this, response, request)); }
        @Override
        public boolean isProgressEnabled(HttpRequest request) { return true; }
    }
}
