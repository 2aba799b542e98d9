/*
 * Keeps a shared cache of route records keyed by integer id and loads each record in three retain
 * levels from a local database. Level 0 reads the main route row, level 1 loads the thumbnail
 * (directly, or through an asynchronous LoadTask whose callers hear back in onLoadFinished), and
 * level 2 reads the preview row with its audio, profile, description and image resources. Static
 * lookups go through the shared Registry under its monitor and retain level 0 on each route they
 * return. updateState derives a state number from the stored status, any attached GuideDownload,
 * subscription loading and pending product types, and each change posts a ListenerNotifier to the
 * main-thread handler. Static bulk methods push guide rows, downloads and subscription data into
 * whichever routes are currently cached.
 */
package com.meldetec.rutando.jg.content2;

import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.util.Log;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.database.JGDatabaseManager;
import com.meldetec.rutando.intro.AppSettings;
import com.meldetec.rutando.jg.resource2.LoadTask;
import com.meldetec.rutando.jg.resource2.ResourceHolder;
import com.meldetec.rutando.jg.resource2.ResourceListener;
import com.meldetec.rutando.jg.content.ContentPack;
import com.meldetec.rutando.jg.content.StoreProduct;
import com.meldetec.rutando.jg.download.guide.GuideDownload;
import com.meldetec.rutando.jg.download.guide.GuideDownloadListener;
import com.meldetec.rutando.jg.download.info.SubscriptionList;
import com.meldetec.rutando.jg.download.info.SubscriptionList.SubscriptionEntry;
import com.meldetec.rutando.jg.resource.AudioResource;
import com.meldetec.rutando.jg.resource.CachedResource;
import com.meldetec.rutando.jg.resource.DataResource;
import com.meldetec.rutando.jg.resource.ImageResource;
import com.meldetec.rutando.jg.resource.TextResource;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * The Integer type argument is the route id, read back as value when building queries and when
 * saving status.
 */
public class RouteItem extends ResourceHolder<Integer> implements GuideDownloadListener
{
    /**
     * Shared by all routes so that setState, which may run on a database or download thread, can
     * hand listener notification to the main thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Routes cached by id; the lookups and bulk updates below synchronize on this instance while
     * they read or change it.
     */
    private static final Registry<Integer, RouteItem> cache = new Registry<>(40);

    /**
     * Chooses the routeQuery variant: true takes headerOrder from HeaderSenda.orden through a
     * subquery, false uses Senda.id_header itself.
     */
    public static boolean useHeaderOrder;
    /**
     * Read once, by the first constructor; stays null when the configured size is not positive,
     * which leaves the size='16' markup untouched in setThumbnailData.
     */
    private static Integer guideDescripSmall;

    /**
     * Bit 0x1 is set when this holder loaded the thumbnail, either from loadItem or in
     * onLoadFinished.
     */
    private int pendingFlags;
    /**
     * Bits 0x1 audio, 0x2 description and 0x4 profile, as set by loadPendingFlags and checked by
     * releaseMedia.
     */
    private int pendingLoadFlags;

    /**
     * Guarded by synchronizing on the list itself.
     */
    final ArrayList<PoiListener> listeners = new ArrayList<>(1);

    /**
     * Set once readResourceRow has read the preview row; later level-2 loads then skip that query
     * and reload only the resources, and unload clears it again.
     */
    private boolean loaded = false;
    private boolean hasPreview;
    private String title;
    private String summaryText;
    private String areaText;
    private int areaTextId;
    private String text;
    private Spannable textSpan;
    private int infoType;
    private String info;
    private String caption;
    private ImageResource thumbnail;
    private LoadTask miniCardLoader;
    private TextResource descripRes;
    private AudioResource audioRes;
    private DataResource profileRes;
    private boolean hasExtraData;
    private int extraDataType;
    private boolean hideIfExpired;
    private int poisCount;
    private int audioCount;
    private int textCount;
    private int imageCount;
    private int panoCount;
    private long flags;
    private int difficulty;
    private float rating;
    private float distanceKm;
    private int durationMin;
    private float slope;
    private float minAltitude;
    private float maxAltitude;
    private int headerOrder;
    private int defaultProgram;
    private int dataVersion;
    /**
     * Product ids added by applyChange; a non-empty set makes updateState report 2 for routes with
     * extra data that are not loading.
     */
    private HashSet<String> pendingTypes;
    /**
     * Status persisted in the Senda table; updateState starts from this value.
     */
    private int status;
    private int compatibleVersion;
    private int previewState;
    private boolean showInfo;
    /**
     * Derived value exposed by getState; setState is the only path that notifies listeners of a
     * change.
     */
    private int state;

    private boolean loading;
    private boolean selected;
    private boolean dirty;
    private boolean blocked;

    /**
     * -1 means no guide row has been read, which makes hasNewData false and keeps updateState from
     * reporting 5.
     */
    private int remoteDataVersion = -1;
    private boolean removable;
    private String base = "";
    private String card;
    private int cardType;
    private int openType;
    private LevelLoader[] images;
    private GuideDownload track = null;

    /**
     * reloadAll reads id_guia by column index 0, so it must stay the first selected column.
     */
    private static String guideQuery = "SELECT id_guia, dataVersion, removable, base, card, cardType, openType FROM Guias";

    public RouteItem(Integer index)
    {
        super(index);

        // Lazy static initialisation; a later constructor retries only while no positive size has
        // been found.
        if (guideDescripSmall == null)
        {
            int fontSize = JGTextManager.getInstance().getFontSize("guide_descrip_small", 0);
            if (fontSize > 0)
                guideDescripSmall = fontSize;
        }
    }

    @Override
    public int getLevelCount() {
        // Three levels, matching the bits 0x1, 0x2 and 0x4 of getLevelMask.
        return 3;
    }

    /**
     * Refreshes the guide fields of cached routes only; rows for ids that are not cached are
     * skipped, and a missing or unopenable database makes this a no-op.
     */
    public static void reloadAll()
    {
        JGDatabase db = JGDatabaseManager.getInstance().getDatabase(0);
        if (db == null || !db.open())
            return;

        CursorReader rs = db.query(guideQuery);

        // The whole pass holds the cache lock, so the set of cached routes cannot change between
        // rows.
        synchronized (cache)
        {
            while (rs.moveToNext())
            {
                RouteItem route = cache.get(rs.getIntAt(0));
                if (route != null)
                {
                    route.readStateRow(rs);
                }
            }
        }

        rs.close();
        db.closeConnection();
    }

    /**
     * An attached track overrides everything through mapState. Otherwise, for status below 4 with
     * extra data, loading gives 3, pending types give 2, and anything else keeps the status.
     * Status 4 becomes 5 when a known remote version differs: dataVersion 3 with remoteDataVersion
     * 5 gives 5, while remoteDataVersion -1 keeps 4.
     */
    private void updateState()
    {
        int downloadState = status;

        if (track != null)
            downloadState = mapState(track.getCancelState());
        else if (downloadState < 4 && hasExtraData())
        {
            if (loading)
                downloadState = 3;
            else if (hasPendingTypes())
                downloadState = 2;
        }
        else if (downloadState == 4)
        {
            if (remoteDataVersion != dataVersion && remoteDataVersion != -1)
                downloadState = 5;
        }

        setState(downloadState);
    }

    /**
     * Releases what level 0 and its dependents hold; setTrack(null) runs first so the old
     * download's listener is detached before anything else changes.
     */
    private void unload()
    {
        setTrack(null);
        textSpan = null;

        if (pendingTypes != null)
        {
            pendingTypes.clear();
            pendingTypes = null;
        }

        releaseItem(thumbnail, 1);
        releaseItem(audioRes, 1);
        releaseItem(profileRes, 1);
        releaseItem(descripRes, 1);

        // Images are released only when the preview row was read, which is the only path that
        // fills the array.
        if (loaded && images != null)
        {
            for (LevelLoader image : images)
                image.releaseBase();

            images = null;
        }
        loaded = false;
    }

    /**
     * Bit 0x1 matches the mask used in loadThumbnailFromDb and onLoadFinished. Clearing the flags
     * keeps a later release from releasing the thumbnail twice.
     */
    private void releaseThumbnail()
    {
        releaseIfMasked(thumbnail, 2, pendingFlags, 0x1);
        pendingFlags = 0;
    }

    /**
     * Each resource is released only when its bit shows this holder loaded it, then the mask is
     * cleared so a second release does nothing.
     */
    private void releaseMedia()
    {
            releaseIfMasked(audioRes, 2, pendingLoadFlags, 0x1);
            releaseIfMasked(profileRes, 2, pendingLoadFlags, 0x4);
            releaseIfMasked(descripRes, 2, pendingLoadFlags, 0x2);
            pendingLoadFlags = 0;
    }

    /**
     * When database 1 is missing or will not open, the route stays unread while the retain count
     * taken by the caller remains.
     */
    private void loadRoute()
    {
        JGDatabase db = JGDatabaseManager.getInstance().getDatabase(1);
        if (db == null || !db.open())
            return;

        loadRouteFromDb(db);
        db.closeConnection();
    }

    private void loadThumbnail() {
        JGDatabase db = JGDatabaseManager.getInstance().getDatabase(1);
        if (db == null || !db.open())
            return;

        loadThumbnailFromDb(db);
        db.closeConnection();
    }

    private void loadImages()
    {
        JGDatabase db = JGDatabaseManager.getInstance().getDatabase(1);
        if (db == null || !db.open())
            return;

        loadResourcesFromDb(db);
        db.closeConnection();
    }

    /**
     * Both values are ints, so the SQL is built by concatenation; status is written to the Senda
     * row whose id_senda equals this route's id.
     */
    private void saveStatus()
    {
        JGDatabase db = JGDatabaseManager.getInstance().getDatabase(1);
        if (db == null || !db.open())
            return;

        db.executeSql("UPDATE Senda SET status = " + status + " WHERE id_senda = " + value);
        db.closeConnection();
    }

    /**
     * Returns null on a miss; a hit is retained at level 0, which the caller must release.
     */
    public static RouteItem get(Integer id)
    {
        synchronized (cache)
        {
            return touch(cache.get(id));
        }
    }

    /**
     * A cache hit needs no database; only a miss with a null database throws. Loading runs while
     * the cache lock is held.
     */
    public static RouteItem getOrLoad(Integer id, JGDatabase openedDb)
    {
        synchronized (cache)
        {
            RouteItem route = touch(cache.get(id));
            if (route == null)
            {
                if (openedDb == null)
                    throw new NullPointerException("openedDb == null");

                route = new RouteItem(id);
                route.load(openedDb);
                // The route is put only after load returns, so an exception during loading leaves
                // nothing in the cache.
                cache.put(id, route);
            }

            return route;
        }
    }

    /**
     * Same as getOrLoad, but the new route reads its fields from a cursor already positioned by
     * the caller.
     */
    public static RouteItem getOrLoadFromCursor(Integer id, CursorReader backedRs)
    {
        synchronized (cache)
        {
            RouteItem route = touch(cache.get(id));
            if (route == null)
            {
                if (backedRs == null)
                    throw new NullPointerException("backedRs == null");

                route = new RouteItem(id);
                route.load(backedRs);
                cache.put(id, route);
            }

            return route;
        }
    }

    private void loadRouteFromDb(JGDatabase connection)
    {
        // Only the first matching row is read; with no row, the fields keep their earlier values.
        CursorReader cr = connection.query(routeQuery(value));
        if (cr.moveToNext())
            readRouteRow(cr);
        cr.close();
    }

    /**
     * Localized columns are resolved through appendFallbackLanguage. An empty title falls back to
     * text.
     */
    private void readRouteRow(CursorReader cursor)
    {
        JGTextManager textManager = JGTextManager.getInstance();
        this.text = cursor.getString(textManager.appendFallbackLanguage("text"));
        this.title = cursor.getString(textManager.appendFallbackLanguage("title"));
        this.areaText = cursor.getString(textManager.appendFallbackLanguage("areaText"));

        if (title.length() == 0)
            title = text;

        areaTextId = cursor.getInt("id_areaText");
        defaultProgram = cursor.getInt("defaultProgram");
        flags = cursor.getLong("flags");
        // Stored as a fraction: a valoracion of 4 becomes 0.8.
        this.rating = cursor.getFloat("valoracion") / 5;
        difficulty = cursor.getInt("dificultad");
        distanceKm = cursor.getFloat("recorridoKm");
        durationMin = cursor.getInt("recorridoMin");
        this.slope = cursor.getFloat("pendiente");
        this.minAltitude = cursor.getFloat("cotaMinima");
        this.maxAltitude = cursor.getFloat("cotaMaxima");
        // 9999 is used when headerOrder has no value.
        this.headerOrder = cursor.getIntOrDefault("headerOrder", 9999);
        poisCount = cursor.getInt("pois_count");
        textCount = cursor.getInt("text_count");
        audioCount = cursor.getInt("audio_count");
        imageCount = cursor.getInt("image_count");
        panoCount = cursor.getInt("pano_count");
        status = cursor.getInt("status");
        hasExtraData = cursor.getBoolean("extraData");
        extraDataType = cursor.getInt("extraDataType");
        hideIfExpired = cursor.getBoolean("esconderSiCaduca");
        dataVersion = cursor.getInt("dataVersion");
        compatibleVersion = cursor.getInt("compatibleVersion");

        hasPreview = cursor.getBoolean("hasPreview");
        // Stays -1 unless checkPreviewLevel accepts the preview level.
        previewState = -1;
        if (hasPreview)
            checkPreviewLevel(cursor.getString("preview"));

        // Lowercasing classThumb makes the suffix checks in setThumbnailData case-insensitive.
        setThumbnailData(cursor.getString("classThumb").toLowerCase(), cursor.getLong("imagen_res"),
                cursor.getString(textManager.appendFallbackLanguage("descrip")));

        loading = false;
        selected = false;
        dirty = false;

        // Runs after loading is reset so the derived state matches the status just read.
        updateState();

        summaryText = textManager.formatTrackStat(distanceKm, durationMin);
    }

    /**
     * An empty level, or one starting with preview_level in any case, sets previewState 0. Any
     * other level turns preview off and writes 0 straight into status and state, so no listener
     * hears of that change.
     */
    private void checkPreviewLevel(String level)
    {
        if (level.length() == 0 || level.toLowerCase().startsWith("preview_level"))
            previewState = 0;
        else
        {
            hasPreview = false;
            state = status = 0;
        }
    }

    private void loadThumbnailFromDb(JGDatabase connection)
    {
        // Keeps the mask loadItem returns so releaseThumbnail releases the image only if this call
        // loaded it.
        pendingFlags = loadItem(thumbnail, connection, 0x1);
    }

    private void setThumbnailData(String thumb, long res, String descrip)
    {
        // With no thumb class, infoType is 0 without a resource, 2 when the description is empty
        // and 1 otherwise. Suffixes map text to 1, info to 2 and info2 to 3; for example, a class
        // of mainText, lowercased by the caller to maintext, gives 1.
        if (thumb.length() == 0)
            infoType = res == 0 ? 0 : (descrip.length() == 0 ? 2 : 1);
        else if (thumb.endsWith("text"))
            infoType = 1;
        else if (thumb.endsWith("info"))
            infoType = 2;
        else if (thumb.endsWith("info2"))
            infoType = 3;
        else
            infoType = 0;

        thumbnail = (ImageResource) CachedResource.getByIndex(res, 0, 0, true);

        // Only infoType 1 builds the styled text, with the default size 16 swapped for the
        // configured small font size when one exists.
        if (infoType == 1)
        {
            if (guideDescripSmall != null)
                descrip = descrip.replace("size='16'", "size='" + guideDescripSmall.toString() + "'");
            textSpan = JGTextManager.fromHtml(descrip);
        }
    }

    private void loadResourcesFromDb(JGDatabase connection)
    {
        // The first call reads the preview row, and readResourceRow loads the resources itself;
        // later calls only reload the resources through loadPendingFlags.
        if (!loaded)
        {
            CursorReader rs = connection.query(previewQuery(value));
            if (rs.moveToNext())
                readResourceRow(rs);
            rs.close();
            return;
        }

        loadPendingFlags(connection);
    }

    /**
     * Does not retain the route. Returns 0 when the id is not cached, and 2 for state 4, or for
     * state 5 in debug mode; any other state gives 1, so state 5 outside debug mode gives 1.
     */
    public static int getMiniCardState(int id)
    {
        synchronized (cache)
        {
            RouteItem route = cache.get(id);
            if (route == null)
                return 0;
            return route.state != 4 && (!AppSettings.debugMode || route.state != 5) ? 1 : 2;
        }
    }

    private void loadPendingFlags(JGDatabase jgDatabase)
    {
        // Each loadItem contributes its own bit, so the combined mask records which of the three
        // resources this call loaded.
        int flags = loadItem(audioRes,   jgDatabase, 0x1);
        flags |=    loadItem(profileRes, jgDatabase, 0x4);

        pendingLoadFlags = flags | loadItem(descripRes,  jgDatabase, 0x2);
    }

    private void readResourceRow(CursorReader cursor)
    {
        // Without a preview nothing is read, not even the pending resources, and loaded stays
        // false.
        if (!hasPreview)
            return;

        if (!loaded)
        {
            JGTextManager textManager = JGTextManager.getInstance();
            // The default 0xFF turns on every part. Bits are 0x01 profile, 0x02 info, 0x04
            // description, 0x08 audio and 0x10 image list; for example, 0x0C keeps only audio and
            // description.
            int flags = cursor.getIntOrDefault(textManager.appendFallbackLanguage("relevant"), 0xFF);

            profileRes = (flags & 0x01) != 0 && cursor.getBoolean("showPerfil") ?
                    (DataResource) CachedResource.getByIndex(cursor.getLong("perfil_res"), 0, 7, true) : null;
            audioRes = (flags & 0x08) != 0 ?
                    (AudioResource) CachedResource.getByIndex(cursor.getLong(textManager.getFallbackResourceKey("audio")), 0, 1, false) : null;
            descripRes = (flags & 0x04) != 0 ?
                    (TextResource) CachedResource.getByIndex(cursor.getLong(textManager.getFallbackResourceKey("descrip")), 0, 2, true) : null;

            if (descripRes != null)
            {
                descripRes.setFormat(2);
                caption = cursor.getString(textManager.appendFallbackLanguage("title"));
            }

            if ((flags & 0x10) != 0)
                loadImageList(cursor.getDatabase());
            else
                images = null;

            showInfo = (flags & 0x02) != 0 && cursor.getBoolean("showInfo");
            if (showInfo)
            {
                info = cursor.getString(textManager.appendFallbackLanguage("info"));
                // An empty info text falls back to the translated preview_info_title.
                if (info.length() == 0)
                    info = textManager.translate("preview_info_title");
            }

            loaded = true;
        }

        loadPendingFlags(cursor.getDatabase());
    }

    private void readStateRow(CursorReader cursor)
    {
        remoteDataVersion = cursor.getInt("dataVersion");
        removable = cursor.getBoolean("removable");
        base = cursor.getString("base");
        card = cursor.getString("card");
        cardType = cursor.getInt("cardType");

        // Values outside -1..1 become -2, and -1 becomes 0 when card is empty or 1 otherwise; 0
        // and 1 are kept. For example, -1 with card "x" gives 1, and 7 gives -2.
        int openTypeValue = cursor.getInt("openType");
        if (!isValidOpenType(openTypeValue))
            openTypeValue = -2;
        else if (openTypeValue == -1)
            openTypeValue = card.isEmpty() ? 0 : 1;

        openType = openTypeValue;

        updateState();
    }

    private void loadImageList(JGDatabase connection)
    {
        CursorReader rs = connection.query(imagesQuery(value));

        // The array is sized from getCount and filled in row order; zero rows give null rather
        // than an empty array.
        int count = rs.getCount();
        if (count > 0)
        {
            images = new LevelLoader[count];

            int i = 0;
            while (rs.moveToNext())
                images[i++] = new LevelLoader(rs);
        }
        else
            images = null;

        rs.close();
    }

    private static String routeQuery(int id)
    {
        // The areas column joins the route's area ids with semicolons.
        StringBuilder builder = new StringBuilder(useHeaderOrder ?
                "SELECT Senda.*, (SELECT group_concat(id_area, ';') from area_senda where id_senda = Senda.id_senda ) AS areas, " +
                        "(SELECT orden from HeaderSenda where id_header = Senda.id_header ) AS headerOrder FROM senda" :
                "SELECT Senda.*, (SELECT group_concat(id_area, ';') from area_senda where id_senda = Senda.id_senda ) AS areas, " +
                        "Senda.id_header AS headerOrder FROM senda");

        builder.append(" WHERE id_senda = ").append(id);
        return builder.toString();
    }

    private static String previewQuery(int id)
    {
        StringBuilder builder = new StringBuilder("SELECT * FROM Senda_Preview WHERE id_senda = ");
        builder.append(id);
        return builder.toString();
    }

    private static String imagesQuery(int id)
    {
        // Locale.ENGLISH keeps the %d digits ASCII whatever the device locale.
        return String.format(Locale.ENGLISH, "SELECT * FROM Senda_Images WHERE id_senda = %d ORDER BY orden", id);
    }

    private static RouteItem touch(RouteItem route)
    {
        // Each hit is retained at level 0, so every static lookup that uses this adds a reference
        // the caller owns.
        if (route != null)
            route.retain(0);

        return route;
    }

    private static String guideQueryFor(int id)
    {
        return String.format(Locale.ENGLISH, "%s WHERE id_guia = %d", guideQuery, id);
    }

    private void setState(int newState)
    {
        int oldState = state;
        // Listeners are told only when the value changes; the post carries the new and old values
        // captured now, and they run later on the main thread.
        if (newState != oldState)
        {
            state = newState;
            mainHandler.post(new ListenerNotifier(this, newState, oldState));
        }
    }

    public boolean isSelected()
    {
        return selected;
    }

    public boolean hasPendingTypes()
    {
        return pendingTypes != null && pendingTypes.size() > 0;
    }

    /**
     * Adding an existing id leaves the set unchanged, but the state is still recomputed.
     */
    private void addPendingType(String type)
    {
        if (pendingTypes == null)
            pendingTypes = new HashSet<>(1);

        pendingTypes.add(type);
        updateState();
    }

    /**
     * Both fields come from the guide data set by readStateRow and clearCard.
     */
    public boolean isInstallable()
    {
        return removable && !blocked;
    }

    public boolean hasNewData()
    {
        // The same version test updateState uses to turn status 4 into 5.
        return remoteDataVersion != -1 && remoteDataVersion != dataVersion;
    }

    /**
     * Matches the values seen before any guide row is read; no updateState call follows, so the
     * state changes only on the next recompute.
     */
    public void clearCard()
    {
        remoteDataVersion = -1;
        removable = false;
        base = "";
        card = "";
        cardType = 0;
        openType = -2;
    }

    /**
     * Does nothing without a track. dataVersion 3 with getToVersion 3 stores 4, while getToVersion
     * 2 stores 5. The status is persisted and the guide row is read again before the track is
     * detached, and the detach recomputes the state.
     */
    public void resolveTrack()
    {
        if (track != null)
        {
            status = dataVersion <= track.getToVersion() ? 4 : 5;
            saveStatus();
            JGDatabase db = JGDatabaseManager.getInstance().getDatabase(0);
            if (db != null && db.open())
            {
                CursorReader rs = db.query(guideQueryFor(value));
                if (rs.moveToNext())
                    readStateRow(rs);
                rs.close();
                db.closeConnection();
            }
            setTrack(null);
        }
    }

    /**
     * The old download loses its listener first, so only the current track reports to this route.
     */
    public void setTrack(GuideDownload track)
    {
        if (this.track != null)
            this.track.setListener(null);

        this.track = track;

        if (track != null)
            track.setListener(this);

        updateState();
    }

    private int mapState(int cancel)
    {
        // Cancel state 0 maps to 6 and 6 maps to 9; every other value gives 7.
        switch (cancel)
        {
            case 0: return 6;
            case 6: return 9;
        }

        return 7;
    }

    public void markPending()
    {
        // Sets 8 without touching status, so the next updateState replaces it.
        setState(8);
    }

    /**
     * Only tracks whose route is cached are attached, and they are numbered from 1 in array order.
     * Tracks A (cached), B (not cached) and C (cached) give A status 1, cancel B, and give C
     * status 2.
     */
    public static ArrayList<RouteItem> attachTracks(GuideDownload[] tracks)
    {
        ArrayList<RouteItem> routes = new ArrayList<>(tracks.length);
        int status = 1;

        synchronized (cache)
        {
            for (GuideDownload track : tracks)
            {
                RouteItem route = cache.get(track.getIdItem());

                if (route != null)
                {
                    track.setStatus(status++);
                    route.setTrack(track);
                    routes.add(route);
                }
                else
                    track.cancel();
            }
        }

        return routes;
    }

    public static synchronized void setCacheEnabled(boolean enabled)
    {
        // Passes the flag straight to the registry's removeEntries.
        cache.removeEntries(enabled);
    }

    public static void setSelectedIds(int[] selectedRoutes)
    {
        // Every cached route is cleared first, so ids missing from the array end up unselected;
        // ids that are not cached are ignored.
        synchronized (cache)
        {
            for (RouteItem routeItem : cache.values())
                routeItem.selected = false;

            for (int selectedRoute : selectedRoutes)
            {
                RouteItem route = cache.get(selectedRoute);
                if (route != null)
                    route.selected = true;
            }
        }
    }

    /**
     * With no subscriptions or entries, nothing changes. An entry without a filter tags every
     * cached route with the product id; otherwise its filter runs as SQL on the given open
     * database, whose first column is taken as a route id.
     */
    public static void applyChange(StoreProduct product, JGDatabase db)
    {
        String pendingType = product.getProductId();
        SubscriptionList subscriptions = product.getSubscriptions();
        List<SubscriptionEntry> entries = subscriptions != null ? subscriptions.getEntries() : null;

        if (entries != null)
        {
            for (SubscriptionEntry entry : entries)
            {
                if (entry.hasNoFilter())
                {
                    synchronized (cache)
                    {
                        for (RouteItem route : cache.values())
                            route.addPendingType(pendingType);
                    }
                }
                else
                {
                    CursorReader rs = db.query(entry.getFilter());

                    synchronized (cache)
                    {
                        while (rs.moveToNext())
                        {
                            RouteItem route = cache.get(rs.getIntAt(0));

                            if (route != null)
                                route.addPendingType(pendingType);
                        }
                    }

                    rs.close();
                }
            }
        }
    }

    /**
     * Entries are scanned from the end for the last active entry without a filter. Its lock
     * decides the general state (locked 2, else 1), and only the entries after it are applied
     * afterwards; with none found the state is 0 and all entries stay. For example, F1, then
     * active unlocked G, then F2 gives 1, with only F2 applied.
     */
    public static void applyGroups(SubscriptionList groups)
    {
        List<SubscriptionEntry> entries = groups != null ? groups.getEntries() : null;
        int generalState;
        long now = new Date().getTime();

        // The labelled block lets the loop assign generalState and leave without reaching the
        // fallback assignment of 0.
        loop:
        {
            if (AppSettings.subscriptionsDisabled || entries == null)
                generalState = 0;
            else
            {
                for (int i = entries.size() - 1; i >= 0; --i)
                {
                    SubscriptionEntry entry = entries.get(i);

                    if (entry.hasNoFilter() && entry.isActive(now))
                    {
                        entries = entries.subList(i + 1, entries.size());
                        generalState = entry.isLocked() ? 2 : 1;

                        break loop;
                    }
                }

                generalState = 0;
            }
        }

        // Every cached route gets the general state before filtered entries apply, so a later
        // active entry overrides an earlier one for the routes it matches.
        synchronized (cache)
        {
            for (RouteItem route : cache.values())
                route.setDownloadState(generalState);
        }

        if (!AppSettings.subscriptionsDisabled && entries != null && entries.size() > 0)
        {
            JGDatabase db = JGDatabaseManager.getInstance().getDatabase(1);
            // exists is checked first, so an absent database is skipped rather than opened.
            if (db != null && db.exists() && db.open())
            {
                for (SubscriptionEntry entry : entries)
                {
                    if (entry.isActive(now))
                    {
                        int state = entry.isLocked() ? 2 : 1;
                        CursorReader rs = db.query(entry.getFilter());

                        synchronized (cache)
                        {
                            while (rs.moveToNext())
                            {
                                RouteItem route = cache.get(rs.getIntAt(0));

                                if (route != null)
                                    route.setDownloadState(state);
                            }
                        }

                        rs.close();
                    }
                }

                db.closeConnection();
            }
        }
    }

    /**
     * State 2 sets hideIfExpired and any other value clears it, replacing the column value. Only
     * state 1 counts as loading, and the state is recomputed only when that flag flips.
     */
    private void setDownloadState(int state)
    {
        hideIfExpired = state == 2;

        boolean isLoading = state == 1;

        if (loading != isLoading)
        {
            loading = isLoading;
            updateState();
        }
    }

    @Override
    public int getLevelMask()
    {
        return 7;
    }

    /**
     * Levels are taken in order 0, 1, 2, each loading when retainCount reports it must.
     */
    @Override
    public void retainWith(int levelFlags, ResourceListener caller)
    {

        if ((levelFlags & 0x1) != 0)
        {
            if (retainCount(0))
                loadRoute();
            notifyUnloaded(caller, 0);
        }

        if ((levelFlags & 0x02) != 0)
        {
            if (retainCount(1))
            {
                if (caller == null)             // Sin llamador, el thumbnail se carga directamente
                    loadThumbnail();
                else if (startMiniCardLoad(caller))
                    return;
            }
            else if (miniCardLoader != null)
            {
                // While a mini card load is pending, further callers join its callback list and
                // all hear from onLoadFinished.
                if (caller != null)
                {
                    miniCardLoader.getCallbacks().add(caller);
                    return;
                }

                // A retain without a caller while the mini card load runs cannot wait for the
                // callback, so it is logged and notified right away.
                Log.e("vTownGuide", RouteItem.class.getSimpleName() + " - " + value +
                        " - Try to load level while miniCard load pending");
            }

            notifyUnloaded(caller, 1);
        }

        if ((levelFlags & 0x4) != 0)
        {
            if (retainCount(2))
                loadImages();
            notifyUnloaded(caller, 2);
        }
    }

    @Override
    public void releaseWith(int levelFlags, ResourceListener caller)
    {
        // Levels are released in reverse order, 2, then 1, then 0, after filterLevels has adjusted
        // the requested mask.
        levelFlags = filterLevels(levelFlags);

        if ((levelFlags & 0x4) != 0)
        {
            if (freeLevel(2))
                releaseMedia();
            notifyLoaded(caller, 2);
        }

        if ((levelFlags & 0x2) != 0)
        {
            if (freeLevel(1))
            {
                // After this null, onLoadFinished's identity check ignores the cancelled task.
                if (miniCardLoader != null)
                {
                    miniCardLoader.tryCancel();
                    miniCardLoader = null;
                }

                releaseThumbnail();
            }
            else if (miniCardLoader != null && caller != null)
                miniCardLoader.getCallbacks().remove(caller);

            notifyLoaded(caller, 1);
        }

        if ((levelFlags & 0x1) != 0)
        {
            if (freeLevel(0))
                unload();
            notifyLoaded(caller, 0);
        }
    }

    /**
     * Bulk loading fills only levels 0 and 2; the thumbnail level is never loaded here.
     */
    @Override
    public void loadInto(JGDatabase db, int levelFlags)
    {
        if ((levelFlags & 1) != 0 && retainCount(0))
            loadRouteFromDb(db);

        if ((levelFlags & 4) != 0 && retainCount(2))
            loadResourcesFromDb(db);
    }

    /**
     * Same as the database variant, but reads from a cursor already positioned on the rows.
     */
    @Override
    public void loadInto(CursorReader cursor, int levelFlags)
    {
        if ((levelFlags & 1) != 0 && retainCount(0))
            readRouteRow(cursor);

        if ((levelFlags & 4) != 0 && retainCount(2))
            readResourceRow(cursor);
    }

    @Override
    public synchronized void onLoadFinished(LoadTask loadTask)
    {
        // Tasks that are no longer current are ignored. The current one marks the thumbnail as
        // held, notifies every queued caller for level 1 and clears the loader.
        if (loadTask == miniCardLoader)
        {
            pendingFlags |= 1;
            for (ResourceListener listener : loadTask.getCallbacks())
                listener.onUnloaded(this, 1);

            miniCardLoader = null;
        }
    }

    private boolean startMiniCardLoad(ResourceListener caller)
    {
        // The mask from queueIfUnloaded replaces pendingFlags; onLoadFinished adds bit 0x1 once
        // the asynchronous load completes.
        ArrayDeque<CachedResource> itemsToLoad = new ArrayDeque<>();

        pendingFlags = queueIfUnloaded(thumbnail, itemsToLoad, 1);

        if (itemsToLoad.size() > 0)
        {
            miniCardLoader = new LoadTask(1, this, caller);
            miniCardLoader.executeAll(itemsToLoad);
        }

        // True means a task started, so retainWith leaves the notice to onLoadFinished; false lets
        // it notify at once.
        return itemsToLoad.size() > 0;
    }

    @Override
    public void onProgressChanged(GuideDownload track)
    {
        // Runs on the download's calling thread while holding the listener lock, not through
        // mainHandler.
        synchronized (listeners)
        {
            for (PoiListener listener : listeners)
                listener.onItemUpdated(this, track, track.getDownloadedBytes(), track.getTotalSize());
        }
    }

    @Override
    public void onStateChanged(GuideDownload track, int state)
    {
        synchronized (listeners)
        {
            for (PoiListener listener : listeners)
                listener.onItemRemoved(this, track, state);
        }
    }

    @Override
    public void onCancelChanged(GuideDownload track, int newState)
    {
        // The state is recomputed before listeners are told, and a new cancel state of -1 detaches
        // the track only after they have heard.
        updateState();

        synchronized (listeners)
        {
            for (PoiListener listener : listeners)
                listener.onItemAdded(this, track, newState);
        }

        if (newState == -1)
            setTrack(null);
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    public void resetStatus()
    {
        // 1 with a preview, 0 without; the value is persisted and the state recomputed.
        status = (hasPreview ? 1 : 0);
        saveStatus();
        updateState();
    }

    public int getAudioCount()
    {
        return audioCount;
    }

    public int getRemoteDataVersion()
    {
        return remoteDataVersion;
    }

    public int getDataVersion()
    {
        return dataVersion;
    }

    public String getBase()
    {
        return base;
    }

    public String getCard()
    {
        return card;
    }

    public int getCardType()
    {
        return cardType;
    }

    public int getDefaultProgram()
    {
        return defaultProgram;
    }

    public GuideDownload getTrack()
    {
        return track;
    }

    public BitmapDrawable getThumbnail()
    {
        // Null when no thumbnail resource was set.
        return thumbnail != null ? thumbnail.getBitmapDrawable() : null;
    }

    public int getInfoType()
    {
        return infoType;
    }

    public int getOpenType()
    {
        return openType;
    }

    public int getPoisCount()
    {
        return poisCount;
    }

    public int getPanoCount()
    {
        return panoCount;
    }

    public int getState()
    {
        return state;
    }

    public String getText()
    {
        return text;
    }

    public String getAreaText()
    {
        // A missing area text is filled once from the ContentPack, which is released right after
        // reading; if the pack's text is empty, the lookup repeats on the next call.
        if (areaText.length() == 0 && areaTextId > 0)
        {
            ContentPack areaPack = ContentPack.obtain(areaTextId);
            if (areaPack != null)
            {
                areaText = areaPack.getText();
                areaPack.releaseBase();
            }
        }

        return areaText;
    }

    public String getTitle()
    {
        return title;
    }


    public static boolean isValidOpenType(int openType)
    {
        // Values kept by readStateRow; anything else is stored as -2.
        return openType >= -1 && openType <= 1;
    }

    public boolean hasExtraData()
    {
        // An extraDataType above 1 counts as no extra data, so updateState skips the loading and
        // pending branches.
        return hasExtraData && extraDataType <= 1;
    }

    @Override
    public String toString()
    {
        return areaText.length() > 0 ? areaText + " - " + text : text;
    }

    public void addListener(PoiListener listener)
    {
        synchronized (listeners)
        {
            // A listener that is already present is not added twice, so it is notified once per
            // event.
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    public void removeListener(PoiListener listener)
    {
        synchronized (listeners)
        {
            listeners.remove(listener);
        }
    }
}
