/*
 * Keeps one shared manager that syncs project data and news with a server and runs a queue of
 * guide downloads one at a time. loadDatabase reads install and user state from database 0.
 * checkServer and applyVersionInfo then store pending versions and download codes in shared
 * preferences, and resumeSync walks those keys to request, download and import data first and news
 * second. enqueueDownload adds RouteItems to downloadPending, and processQueue takes one under
 * that lock. dispatchRequest picks a step from the track's cancel state, and each step submits an
 * HttpRequest whose listener moves on through downloadQueue until installGuide records the guide
 * and calls processQueue again. Observer and UI notifications are posted to the main looper
 * through mainHandler.
 */
package com.meldetec.rutando.jg.download;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.meldetec.library.extensions.ParamMap;
import com.meldetec.library.extensions.SerialExecutor;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.database.JGDatabaseManager;
import com.meldetec.library.extensions.plist.SettingsManager;
import com.meldetec.rutando.intro.AppSettings;
import com.meldetec.rutando.intro.JGUtilManager.BitmapManager;
import com.meldetec.rutando.intro.JGUtilManager.JGMessageManager;
import com.meldetec.rutando.intro.JGUtilManager.LogManager;
import com.meldetec.rutando.jg.content2.MapGuide;
import com.meldetec.rutando.jg.content2.RouteItem;
import com.meldetec.rutando.jg.media.PoiRecord;
import com.meldetec.rutando.jg.data.DataManager;
import com.meldetec.rutando.jg.download.guide.ConnectivityListener;
import com.meldetec.rutando.jg.download.guide.GuideDownload;
import com.meldetec.rutando.jg.download.guide.GuideMapDownload;
import com.meldetec.rutando.jg.download.guide.HttpRequest;
import com.meldetec.rutando.jg.download.guide.HttpResponse;
import com.meldetec.rutando.jg.download.guide.RequestDispatcher;
import com.meldetec.rutando.jg.download.guide.RequestListenerAdapter;
import com.meldetec.rutando.jg.download.info.PurchaseList;
import com.meldetec.rutando.jg.download.info.SubscriptionList;
import com.meldetec.rutando.jg.download.info.User;
import com.meldetec.rutando.jg.download.info.UserListener;
import com.meldetec.rutando.jg.download.info.UserStore;
import com.meldetec.rutando.jg.news2.NewsManager;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class ProjectManager implements ConnectivityListener, UserListener{

    /**
     * The single shared instance; init creates it once and getInstance returns it, and it stays
     * null until init runs.
     */
    private static ProjectManager instance;

    /**
     * Set by loadDatabase, and true only when the metadata holds an idInstall other than "0".
     */
    boolean hasInstallId;
    private String deviceName;
    private int scaleLevel;
    /**
     * Redeem code held back while not logged in but with networkState 1; markLoggedIn replays it,
     * and it survives through saveState and restoreState.
     */
    private String pendingApplyCode;
    /**
     * While true, tryStartSync starts a sync only when called with immediate set; the constructor
     * ends by switching it on.
     */
    private boolean offline;
    private boolean newsLocked;
    /**
     * Last status passed to onStatusChanged; 1 is what isWifiConnected reports as connected, and 0
     * during syncUpdate makes observers see state -2.
     */
    int networkState;
    /**
     * Selects the whole-database data path: resumeDataDownload sets state 2 and forces policy 1,
     * processDataUpdate imports the full database, and resumeSync waits 10 seconds before
     * StartTask.
     */
    boolean syncUpdate;
    private String installId;
    private float appVersion;
    /**
     * One runnable reused by every triggerSync call on serverQueue.
     */
    private Runnable pauseTask = new PauseTask(this);
    /**
     * Timestamp of a sub database that was imported while offline; applyVersionInfo compares the
     * server version with the larger of this and the store timestamp, so that version is not
     * fetched again, and startDataSync resets it to 0.
     */
    private int serverTimestamp = 0;
    private float screenDensity;
    Handler mainHandler;
    private JGDatabaseManager databaseManager;
    RequestDispatcher requestManager;
    private NewsManager newsData;
    DataManager dataStore;
    JGMessageManager messageManager;
    private boolean sendNotifications;
    private boolean firstLaunch;
    UserStore settings;
    /**
     * add and remove lock on this, and handleRequestError copies the list under that lock; the
     * other loops iterate it directly on the calling thread.
     */
    final ArrayList<DownloadObserver> listeners;
    boolean loggedIn;
    private boolean started;
    private boolean offlineMode;
    /**
     * Internal sync state, changed only through setState; currentState is the value observers see
     * and is derived from it in updateState.
     */
    private int state;
    /**
     * News stage (1 idle, 2 loading, 3 installed), changed through setStage, which posts every
     * change to observers.
     */
    private int stage;
    int currentState;
    /**
     * serverQueue runs server sync tasks one after another; downloadQueue does the same for guide
     * download steps and their results.
     */
    SerialExecutor serverQueue;
    final SerialExecutor downloadQueue;
    /**
     * currentRequest, downloadPending and downloadActive describe the single running download plus
     * the waiting ones, and the code changes them under the downloadPending lock.
     */
    private RouteItem currentRequest;
    private final ArrayDeque<RouteItem> downloadPending;
    /**
     * Read from the "onlyWifi" preference; it forces policy 3 on resumable downloads and
     * connection 3 on new guide entries.
     */
    private boolean onlyWifi;
    boolean limitedNetwork;
    /**
     * True when the current guide needs a better connection than the dispatcher reports; the
     * download then stays active but is not dispatched.
     */
    private boolean waitingConnection;
    private boolean downloadActive;
    /**
     * Set in applyDataResponse when the user has an install code; without it processQueue and
     * refreshSession start no download.
     */
    private boolean hasInstallCode;
    /**
     * enabled, switching and downloadActive together decide GuideMapDownload.setEnabled: tiles are
     * on only while enabled is set, no download is active and no guide is being removed.
     */
    private boolean enabled;
    private boolean switching;

    /**
     * Builds the helpers and both serial queues and reads onlyWifi. The closing
     * setOfflineMode(true) flips offline from false to true, which calls tryStartSync(false) once;
     * that call cannot start a sync because offline is now set.
     */
    public ProjectManager(float scale) {
        screenDensity = scale;
        mainHandler = new Handler(Looper.getMainLooper());
        databaseManager = JGDatabaseManager.getInstance();
        requestManager = new RequestDispatcher(AppSettings.serverName);
        newsData = new NewsManager();
        dataStore = new DataManager();
        messageManager = new JGMessageManager();
        sendNotifications = true;
        firstLaunch = true;
        settings = new UserStore();
        listeners = new ArrayList<>();
        loggedIn = false;
        started = false;
        offlineMode = false;
        state = 0;
        stage = 1;
        currentState = state;
        serverQueue = new SerialExecutor("serverManagerQueue");
        downloadQueue = new SerialExecutor("downloadsQueue");
        currentRequest = null;
        downloadPending = new ArrayDeque<>();
        onlyWifi = AppSettings.getPreferences().getBoolean("onlyWifi",false);
        limitedNetwork = false;
        waitingConnection = false;
        downloadActive = false;
        hasInstallCode = false;
        enabled = true;
        switching = false;
        setOfflineMode(true);
    }

    /**
     * Finishes removals that markGuideRemoved only flagged: each guias row marked removed gets its
     * files, tiles and row deleted through removeGuide.
     */
    private void loadRemovedGuides(){
        JGDatabase database;
        CursorReader cursor;

        database = databaseManager.getDatabase(0);
        if (database != null){
            if (database.open()){
                cursor = database.query("SELECT id_guia, base FROM guias WHERE removed");
                while (cursor.moveToNext()){
                    removeGuide(cursor.getIntAt(0),cursor.getStringAt(1));
                }
                cursor.close();
                database.closeConnection();
            }
        }
    }

    /**
     * Collects every distinct map id of 0 or more. It deletes the guias rows whose map database
     * (type 8) is missing and groups the remaining guides by map. It then marks each collected map
     * id pending in GuideMapDownload, including ids whose rows were just deleted.
     */
    private void purgeUnusedMaps(){
        JGDatabaseManager databaseManager = this.databaseManager;
        JGDatabase database;
        JGDatabase mapDatabase;
        SparseArray<ArrayList<Pair<Integer,String>>> maps;
        ArrayList<Pair<Integer,String>> value;
        int id;

        database = databaseManager.getDatabase(0);
        if (database != null){
            if (database.open()){
                CursorReader cursor = database.query("SELECT DISTINCT map FROM guias WHERE map >= 0");
                maps = new SparseArray<>(cursor.getCount());
                while (cursor.moveToNext()){
                    maps.put(cursor.getIntAt(0),new ArrayList<>());
                }
                cursor.close();
                for (int i = 0; i < maps.size(); i++){
                    id = maps.keyAt(i);
                    mapDatabase = databaseManager.createDatabase(8,databaseManager.buildDatabasePath(8,id));
                    if (mapDatabase == null || !mapDatabase.exists()){
                        database.deleteRows("guias","map = " + id,null);
                    }
                }
                // Rows were only deleted after the first query, so every map id read here was
                // collected above and maps.get never returns null.
                cursor = database.query("SELECT map, id_guia, base FROM guias WHERE map >= 0");
                while (cursor.moveToNext()){
                    id = cursor.getIntAt(0);
                    value = maps.get(id);
                    value.add(new Pair<Integer, String>(cursor.getIntAt(1),cursor.getStringAt(2)));
                }
                cursor.close();
                database.closeConnection();
                for (int i = 0; i < maps.size(); i++){
                    GuideMapDownload.markPending(maps.keyAt(i));
                }
            }
        }
    }

    /**
     * Opens the guide database and derives its open type from its metadata: a map of 0 or more, or
     * no map at all, since getIntOrZero yields 0, gives type 0; otherwise type 1. For type 1 with
     * a defaultCard, a stored cardType is kept, or -1 is replaced by PoiRecord.properScreenType.
     * Both values go into the returned map and the database metadata. The result is null when open
     * fails. Example: map -1, defaultCard set, no cardType gives openType 1 and a computed
     * cardType.
     */
    private ParamMap buildGuideSettings(JGDatabase database) {
        ParamMap params = null;
        int type;
        String code;

        if (database.open()) {
            params = database.getMetadata();
            if (params.getIntOrZero("map") >= 0) {
                type = 0;
            } else {
                type = 1;
            }
            params.put("openType", String.valueOf(type));
            database.putMetadata("openType", params.getRaw("openType"));
            if (type == 1) {
                code = params.getString("defaultCard", "");
                if (!code.isEmpty()) {
                    type = params.getInt("cardType", -1);
                    if (type == -1) {
                        type = PoiRecord.properScreenType(code, database);
                    }
                    params.put("cardType", String.valueOf(type));
                    database.putMetadata("cardType", params.getRaw("cardType"));
                }
            }
            database.closeConnection();
        }
        return params;
    }

    /**
     * Later calls are ignored, and so is their scale.
     */
    public static void init(float scale) {
        if (instance == null) {
            instance = new ProjectManager(scale);
        }
    }

    /**
     * Observers hear about it only when the value actually changes, through updateState.
     */
    synchronized void setState(int i) {
        if (state != i) {
            state = i;
            updateState();
        }
    }

    /**
     * Calls onResult on every listener on the caller's thread, with no copy of the list.
     */
    void dispatchProgress(int id, int percent) {
        for (DownloadObserver listener : listeners) {
            listener.onResult(this, id, percent);
        }
    }

    /**
     * Ids used here are 0 after a user sync and 5 when a redeem code can neither be sent nor kept.
     */
    void postGuideUpdate(int id, ParamMap params) {
        mainHandler.post(new NotifyErrorTask(this,id,params));
    }

    /**
     * Deletes the guide's database file (type 7, by base name), releases its tiles and deletes its
     * guias row, then posts NotifyStateTask for the guide. The tile flag is recomputed with
     * switching set before these steps and cleared after them.
     */
    private void removeGuide(int guideId, String base){
        JGDatabase database;

        // keep map tiles disabled while the guide files are removed
        switching = true; setEnabled(enabled);
        database = databaseManager.createDatabase(7, databaseManager.getResourcePath(7, base));
        if (database.exists()){
            database.deleteDatabase();
        }
        GuideMapDownload.releaseGuideTiles(guideId);
        database = databaseManager.getDatabase(0);
        if (database != null){
            if (database.open()){
                database.deleteRows("guias","id_guia = " + guideId, null);
                database.closeConnection();
            }
        }
        switching = false; setEnabled(enabled);
        mainHandler.post(new NotifyStateTask(this,guideId));
    }

    private void postSetChanged(int stage, Set<Object> types) {
        mainHandler.post(new NotifyKeysTask(this,stage,types));
    }

    /**
     * Resumes or completes the news download recorded in preferences. The remaining bytes are the
     * recorded total minus the current length of "<code>_n.tmp". Wi-Fi-only gives policy 3, up to
     * 1 MiB remaining gives 1, and more gives 2. Example: total 3,000,000 and file 2,500,000 leave
     * 500,000 bytes, so policy 1. When nothing remains, the file goes straight to
     * processNewsUpdate.
     */
    void resumeNewsDownload(SharedPreferences prefs) {
        String downloadCode;
        File file;
        long currentSize;
        int totalSize;
        int policy;

        totalSize = prefs.getInt("newsDownloadSize",0);
        file = databaseManager.ensureFolder(5,totalSize);
        // No usable folder for the recorded size: clear both data and news markers and carry on
        // with resumeSync.
        if (file == null){
            resetData(true,true,false);
            return;
        }
        downloadCode = prefs.getString("newsDownloadCode","");
        file = new File(file,downloadCode + "_n.tmp");
        currentSize = file.length();
        currentSize = totalSize - currentSize;
        if (currentSize > 0){
            if (onlyWifi){
                policy = 3;
            } else if (currentSize <= 1048576L){
                policy = 1;
            } else {
                policy = 2;
            }
            // A resumed request with no retries appends to the existing temp file; ExtractListener
            // gets the file, code and total size to handle the result.
            HttpRequest request = new HttpRequest(1,policy, HttpRequest.createParams("tipo","downloadNews","id",installId,"codDescarga",downloadCode));
            request.setRetries(0);
            request.setFile(file);
            request.setResume(true);
            request.setListener(new ExtractListener(this,file,downloadCode,totalSize));
            requestManager.submit(request);
        } else {
            processNewsUpdate(file,downloadCode);
        }
    }

    /**
     * Applies schema steps cumulatively from the stored version, so version 4 runs the steps for
     * 5, 6 and 7, all inside one transaction. It then writes the configured dataVersion (default
     * "6") as the new version. When the transaction cannot begin, nothing changes.
     */
    private void upgradeDatabase(JGDatabase database, int version){
        if (database.beginTransaction()){
            if (version < 2){
                database.executeSql("ALTER TABLE download ADD COLUMN programId TEXT");
                database.executeSql("ALTER TABLE download ADD COLUMN areaId TEXT");
                database.executeSql("ALTER TABLE download ADD COLUMN routeData INTEGER DEFAULT 0");
                database.executeSql("ALTER TABLE download ADD COLUMN connection INTEGER DEFAULT 0");
                // The new connection column defaults to 0 for future rows, but every existing
                // download row is set to 1 by the update with a null where clause.
                ContentValues update = new ContentValues(1);
                update.put("connection", 1);
                database.updateRows("download", update, null);
            }
            if (version < 3){
                database.executeSql("ALTER TABLE download ADD COLUMN extraSize INTEGER DEFAULT 0");
            }
            if (version < 4){
                database.executeSql("ALTER TABLE guias ADD COLUMN removed BOOL DEFAULT 0");
                database.executeSql("ALTER TABLE download ADD COLUMN purchasesSize INTEGER DEFAULT 0");
                database.executeSql("ALTER TABLE download ADD COLUMN purchases TEXT DEFAULT ''");
                database.executeSql("ALTER TABLE download ADD COLUMN pendingPurchases TEXT DEFAULT ''");
                database.executeSql("ALTER TABLE download ADD COLUMN downloadedPurchases BOOL DEFAULT 1");
            }
            if (version < 5){
                database.executeSql("ALTER TABLE download ADD COLUMN action TEXT DEFAULT ''");
                database.executeSql("ALTER TABLE users ADD COLUMN purchases TEXT DEFAULT ''");
                database.executeSql("ALTER TABLE guias ADD COLUMN card TEXT DEFAULT ''");
                database.executeSql("ALTER TABLE guias ADD COLUMN openType INTEGER DEFAULT 0");
                database.executeSql("CREATE TABLE packages (id_guia INTEGER NOT NULL, id_package TEXT NOT NULL, size INTEGER NOT NULL, downloaded BOOL NOT NULL, PRIMARY KEY (id_guia, id_package))");
            }
            if (version < 6){
                database.executeSql(String.format(Locale.ENGLISH,"ALTER TABLE guias ADD COLUMN cardType INTEGER DEFAULT %d",0));
            }
            if (version < 7){
                database.executeSql("ALTER TABLE guias ADD COLUMN deferred BOOL DEFAULT 0");
            }
            database.putMetadata("version",SettingsManager.getInstance().getString("dataVersion","6"));
            database.commitTransaction();
        }
    }

    /**
     * Responses 15 and 16 trigger a fresh login through applyCurrentSettings and do not requeue.
     * Any other response puts the request back through queueRequest. 10006, which refreshSession
     * posts when a full reload aborts the running download, is requeued silently. Other codes also
     * queue a type 1 message with guideId and errorType, when notifications are on, and reach
     * every observer.
     */
    void handleRequestError(RouteItem request, int response){
        if (response == 15 || response == 16){
            applyCurrentSettings();
            return;
        }
        queueRequest(request);
        if (response != 10006){
            if (sendNotifications) {
                Bundle payload = new Bundle();
                payload.putInt("guideId", request.getId());
                payload.putInt("errorType", response);
                messageManager.enqueue(1, payload);
            }
            ArrayList<DownloadObserver> observers;
            // The copy under the lock lets observers add or remove listeners from inside
            // onTaskFinished without disturbing this loop.
            synchronized (this) {
                observers = new ArrayList<>(listeners);
            }
            for (DownloadObserver listener : observers) {
                listener.onTaskFinished(this, request, response);
            }
        }
    }

    /**
     * Stores the server's answer on the guide and moves on to the file download; getGuide returns
     * null for a cancelled guide, while offline or while waiting for a connection, and that stops
     * the chain.
     */
    void applyRequestResult(RouteItem request, HttpResponse result) {
        GuideDownload item;

        item = getGuide(request);
        if (item != null){
            item.applyServerInfo(result);
            resumeDownload(request);
        }
    }

    /**
     * Reloads the current user from the response and saves it to database 0. It posts update 0
     * with the raw params, then applies purchases and subscriptions only when the user has them,
     * before invalidating the user.
     */
    void applySync(HttpResponse info){
        User user = settings.getUser();
        user.loadFrom(info);
        user.save(databaseManager.getDatabase(0));
        postGuideUpdate(0,info.getParams());
        onSyncDone(user.hasPurchases() ? user.getPurchases() : null, user.hasSubscriptions() ? user.getSubscriptions() : null);
        user.invalidate();
    }

    /**
     * Handles the check-server answer. Log entries up to lastTimestamp are deleted only when the
     * timestamp is 0 or more and the server confirms "data". A newer data version is stored as
     * pending while the store state is 0, and a newer news timestamp likewise. resumeSync then
     * acts on whatever keys are now set.
     */
    void applyVersionInfo(HttpResponse result, long lastTimestamp){
        int newVersion;
        boolean compatible;
        long newsVersion;
        SharedPreferences.Editor editor;

        if (lastTimestamp >= 0){
            if (result.getBoolean("data",false)){
                LogManager.getInstance().deleteEntriesUpTo(lastTimestamp);
            }
        }
        editor = AppSettings.getPreferences().edit();
        if (dataStore.getState() == 0) {
            newVersion = result.getInt("versionData", dataStore.getTimestamp());
            // Example: store timestamp 100, serverTimestamp 120, versionData 130 gives max 120 <
            // 130, so 130 is stored as pending. With versionData 120 nothing is stored, unless
            // isUpToDate returns true.
            if (dataStore.isUpToDate() || Math.max(dataStore.getTimestamp(), serverTimestamp) < newVersion) {
                compatible = result.getBoolean("compatibleData", false);
                editor.putBoolean("checkServerData", true);
                editor.putInt("projectDataVersion", newVersion);
                editor.putBoolean("projectCompatibleVersion", compatible);
                dataStore.setStateReady();
            }
        }
        if (!newsData.isBusy()){
            if (databaseManager.isStorageAvailable(5)){
                // The server sends seconds as a double; 1.5 becomes 1500 ms, the unit
                // getLastTimestamp is compared in.
                newsVersion = (long) (result.getDouble("timestampNews",0.0) * 1000.0);
                if (newsData.getLastTimestamp() < newsVersion){
                    editor.putBoolean("checkServerData", true);
                    editor.putLong("newsDataVersion", newsVersion);
                    newsData.beginLoad();
                }
            }
        }
        editor.apply();
        resumeSync(AppSettings.getPreferences());
    }

    /**
     * Loads and saves the user and derives hasInstallCode from it. setUser's result picks a full
     * or partial refreshSession without forcing purchases. The first loaded user marks the session
     * logged in, which starts a sync.
     */
    void applyDataResponse(HttpResponse info, User user){
        user.loadFrom(info);
        hasInstallCode = (user.getInstallCode() != null);
        user.save(databaseManager.getDatabase(0));
        refreshSession(settings.setUser(user),false);
        if (user.isLoaded()){
            markLoggedIn();
        }
        mainHandler.post(new ListenerNotifyRunnable(this));
    }

    /**
     * Releases retained tiles, deletes the temp guide database named by the download code, then
     * deletes the download row by id.
     */
    private void cleanupDownload(GuideDownload item){
        JGDatabaseManager databaseManager = this.databaseManager;
        JGDatabase database;

        if (item.isRetainedExtra()){
            GuideMapDownload.releaseGuideTiles(item.getIdItem());
        }
        if (item.getDownloadCode() != null) {
            database = databaseManager.createDatabase(7, databaseManager.getResourcePath(7, item.getDownloadCode() + ".tmp"));
            if (database.exists()) {
                database.deleteDatabase();
            }
        }
        database = this.databaseManager.getDatabase(0);
        if (database != null){
            if (database.open()){
                database.executeSql("DELETE FROM download WHERE id = " + item.getId());
                database.closeConnection();
            }
        }
    }

    private void applyNewsResponse(User user) {
        sendAuthRequest(user,!user.getPass().isEmpty());
    }

    /**
     * A user with a non-empty pass logs in by user id and pass ("cod"); otherwise by login and
     * guest pass. CredentialsListener handles the answer for that user, and the request is not
     * retried.
     */
    private void sendAuthRequest(User user,boolean online){
        HttpRequest request;

        if (online){
            request = new HttpRequest(0, 1, HttpRequest.createParams("tipo", "loginUser", "id", installId, "user", String.valueOf(user.getId()), "cod", user.getPass()));
        } else {
            request = new HttpRequest(0,1,HttpRequest.createParams("tipo","loginUser","id",installId,"login",user.getLogin(),"pass",user.getGuestPass()));
        }
        request.setRetries(0);
        request.setListener(new CredentialsListener(this,user));
        requestManager.submit(request);
    }

    /**
     * With syncUpdate, the whole database is imported and updated under state 4. A failed import
     * or update leaves syncUpdate set and clears every marker, starting a new sync. Success sets
     * state 1, runs a full refresh with purchases, sets state 3 and falls through to clear the
     * data markers. Without syncUpdate, the file is imported as a sub database, as described at
     * the branch below.
     */
    void processDataUpdate(File downloadFile){
        SharedPreferences.Editor editor;
        boolean result = false;

        if (syncUpdate){
            if (dataStore.importDatabase(downloadFile)){
                setState(4);
                // update returns true on success, which clears syncUpdate.
                syncUpdate = !dataStore.update(false);
            } else {
                syncUpdate = true;
            }
            if (syncUpdate){
                resetData(true,true,true);
                return;
            }
            setState(1);
            refreshSession(true,true);
            setState(3);
        } else {
            // On a sub database import, dataFullVersion is carried into updateFullVersion and the
            // data markers are cleared. Online, state 4 and startDataSync follow at once. Offline,
            // only the imported timestamp is kept in serverTimestamp. Either way resumeSync goes
            // on to news.
            if (dataStore.importSubDatabase(downloadFile)){
                editor = AppSettings.getPreferences().edit();
                editor.putBoolean("updateFullVersion",AppSettings.getPreferences().getBoolean("dataFullVersion",true))
                        .remove("projectDataVersion")
                        .remove("projectCompatibleVersion")
                        .remove("dataFullVersion")
                        .remove("dataDownloadCode")
                        .remove("dataDownloadSize")
                        .apply();

                synchronized (this) {
                    if (!offline){
                        setState(4);
                        result = true;
                    }
                }
                if (result){
                    startDataSync();
                } else {
                    serverTimestamp = JGDatabaseManager.getInstance().getDatabase(2).getMetadata().getInt("timestamp",0);
                }
                resumeSync(AppSettings.getPreferences());
                return;
            } else {
                // A failed import deletes the file so the next attempt downloads it again; the
                // data markers are cleared at the end.
                if (!downloadFile.delete()){
                    Log.w("JGProjectManager","unable to delete update file :" + downloadFile.getAbsolutePath());
                }
            }
        }
        resetData(true,false,false);
    }

    /**
     * Tells the server the news download finished before anything else, whatever the outcome. A
     * fallback news store imports and reloads directly and steps through stages 3 and 1. Otherwise
     * installDatabase either succeeds, clearing the news markers and refreshing unless news is
     * locked, or fails, deleting the file and clearing both data and news markers.
     */
    void processNewsUpdate(File downloadFile, String downloadCode){
        SharedPreferences.Editor editor;
        boolean doRefresh = false;

        HttpRequest request = new HttpRequest(0,1,HttpRequest.createParams("tipo","downloadOkNews","id",installId,"codDescarga",downloadCode));
        requestManager.submit(request);
        if (newsData.isFallback()){
            newsData.importDatabase(downloadFile);
            newsData.reload(null);
            setStage(3,null);
            setStage(1,null);
            // The news are in place: clear their markers and go on with the sync.
            resetData(false,true,false);
        } else if (newsData.installDatabase(downloadFile)) {
            editor = AppSettings.getPreferences().edit();
            editor
                    .putBoolean("updateFullVersionNews", AppSettings.getPreferences().getBoolean("newsFullVersion", true))
                    .remove("newsDataVersion")
                    .remove("newsFullVersion")
                    .remove("newsDownloadCode")
                    .remove("newsDownloadSize")
                    .apply();
            synchronized (this) {
                // The stage change and beginUpdate happen under the lock on this, and
                // updateRefresh runs after the lock is released.
                if (!newsLocked) {
                    setStage(3, null);
                    newsData.beginUpdate();
                    doRefresh = true;
                }
            }
            if (doRefresh) {
                updateRefresh();
            }
            resumeSync(AppSettings.getPreferences());
        } else {
            if (!downloadFile.delete()){
                Log.w("JGProjectManager","unable to delete news update file :" + downloadFile.getAbsolutePath());
            }
            resetData(true,true,false);
        }
    }

    /**
     * Does nothing without a user. It registers as the user's listener and pushes favourites to
     * RouteItem and the data store. Purchases and subscriptions are applied when the user has
     * them, or always when purchases is true. A full refresh empties the queue, aborts any running
     * download with 10006 and reloads the user's downloads. Otherwise a waiting queue is started
     * when an install code exists and nothing is running.
     */
    void refreshSession(boolean full, boolean purchases){
        User user = settings.getUser();
        int[] selected;

        if (user == null){
            return;
        }
        user.setListener(this);
        selected = user.getFavoriteGuides();
        RouteItem.setSelectedIds(selected);
        dataStore.notifyAreasChanged(selected);
        // With purchases false, a missing list is passed as null so onSyncDone skips it; with
        // purchases true, the user's lists are passed as they are.
        onSyncDone(!purchases && !user.hasPurchases() ? null : user.getPurchases(),!purchases && !user.hasSubscriptions() ? null : user.getSubscriptions());
        user.invalidate();
        synchronized (downloadPending){
            if (full){
                downloadPending.clear();
                if (downloadActive){
                    postError(currentRequest,10006);
                    currentRequest = null;
                    downloadActive = false;
                    GuideMapDownload.setEnabled(enabled);
                }
                // loadDownloads locks downloadPending again; Java monitors are reentrant, so this
                // nested lock is taken without blocking.
                loadDownloads(user);
            } else {
                if (hasInstallCode) {
                    if (!downloadActive && downloadPending.size() > 0) {
                        downloadQueue.execute(new ProcessQueueTask(this));
                    }
                }
            }
        }
    }

    /**
     * resetData clears the data download keys and state, and resetNews clears the news keys and
     * ends the load. invalidate also forgets checkServerData and starts a fresh sync; without it
     * resumeSync continues with what is left.
     */
    final void resetData(boolean resetData, boolean resetNews, boolean invalidate){
        SharedPreferences.Editor editor;
        SharedPreferences prefs = AppSettings.getPreferences();

        if (resetData){
            editor = prefs.edit();
            editor.remove("projectDataVersion")
                    .remove("projectCompatibleVersion")
                    .remove("dataDownloadCode")
                    .remove("dataFullVersion")
                    .remove("dataDownloadSize")
                    .apply();
            dataStore.resetState();
        }
        if (resetNews){
            editor = prefs.edit();
            editor.remove("newsDataVersion")
                    .remove("newsDownloadCode")
                    .remove("newsFullVersion")
                    .remove("newsDownloadSize")
                    .apply();
            newsData.endLoad();
        }
        if (invalidate){
            editor = prefs.edit();
            editor.remove("checkServerData").apply();
            triggerSync();
        } else {
            resumeSync(prefs);
        }
    }

    /**
     * Maps a display density to the scale level sent to the server; from 1.9 up to 4 the density
     * is rounded and at 4 or more it is capped. Examples: 2.6 gives 3, 3.5 gives 4, 5.0 gives 4,
     * 1.0 gives 1.
     */
    private int computeScale(float scale){
        if (scale < 1.9){
            if (scale < 1.4){
                return 1;
            } else {
                return 150;
            }
        } else if (scale < 4){
            return Math.round(scale);
        } else {
            return 4;
        }
    }

    public static ProjectManager getInstance(){
        return instance;
    }

    /**
     * Observers are told only when the stage actually changes, along with the changed keys.
     */
    private synchronized void setStage(int i, Set<Object> keys) {
        if (stage != i) {
            stage = i;
            postSetChanged(i,keys);
        }
    }

    /**
     * Same resume logic as the news download, using folder type 1 and "<code>.tmp". During
     * syncUpdate, state 2 is shown and policy 1 is always used, whatever the remaining size or the
     * Wi-Fi setting.
     */
    void resumeDataDownload(SharedPreferences prefs) {
        String downloadCode;
        File file;
        long currentSize;
        int totalSize;
        int policy;

        if (syncUpdate){
            setState(2);
        }
        totalSize = prefs.getInt("dataDownloadSize",0);
        file = databaseManager.ensureFolder(1,totalSize);
        if (file == null){
            resetData(true,true,false);
            return;
        }
        downloadCode = prefs.getString("dataDownloadCode","");
        file = new File(file,downloadCode + ".tmp");
        currentSize = file.length();
        currentSize = totalSize - currentSize;
        if (currentSize > 0){
            if (!syncUpdate){
                if (onlyWifi){
                    policy = 3;
                } else if (currentSize <= 1048576L){
                    policy = 1;
                } else {
                    policy = 2;
                }
            } else {
                policy = 1;
            }
            HttpRequest request = new HttpRequest(1,policy,HttpRequest.createParams("tipo","downloadData","id",installId,"codDescarga",downloadCode));
            request.setRetries(0);
            request.setFile(file);
            request.setResume(true);
            request.setListener(new FileDownloadListener(this, file, totalSize));
            requestManager.submit(request);
        } else {
            processDataUpdate(file);
        }
    }

    /**
     * Errors always go through the main thread, where RetryTask handles them.
     */
    void postError(RouteItem request, int error){
        mainHandler.post(new RetryTask(this,request,error));
    }

    /**
     * Adopts and stores a new install id from the server. When the server version differs from the
     * local one by more than 0.01, the local appVersion is written to the metadata and every
     * observer gets onStop. onStart always follows for all observers. Outside
     * AppSettings.offlineMode, a stored user then logs in again.
     */
    void applyAppInfo(HttpResponse result){
        String idInstall;
        JGDatabase database;
        ParamMap updateParams = new ParamMap();

        idInstall = result.getString("id",installId);
        if (!idInstall.equals(installId)){
            updateParams.put("idInstall",idInstall);
            installId = idInstall;
        }
        if (Math.abs(result.getFloat("version",appVersion) - appVersion) > 0.01){
            updateParams.put("appVersion",String.valueOf(appVersion));
            for (DownloadObserver listener: listeners){
                listener.onStop(this);
            }
        }
        if (updateParams.size() > 0){
            database = databaseManager.getDatabase(0);
            if (database != null) {
                database.putAllMetadata(updateParams);
            }
        }
        for (DownloadObserver listener: listeners){
            listener.onStart(this);
        }
        if (!AppSettings.offlineMode){
            applyCurrentSettings();
        }
    }

    /**
     * Reads the user's downloads that are not cancelled, ordered by priority and then id.
     * attachTracks turns them into RouteItems, which are appended to the queue. Processing starts
     * only when the user has an install code.
     */
    private void loadDownloads(User user) {
        int idx;
        JGDatabase database;
        CursorReader cursor;
        GuideDownload[] files;
        ArrayList<RouteItem> requests;
        boolean hasData;

        database = databaseManager.getDatabase(0);
        if (database != null) {
            if (database.open()) {
                cursor = database.query("SELECT * FROM download WHERE canceled = 0 AND idUser = " + user.getId() + " ORDER BY priority, id");
                if (cursor.hasRows()) {
                    files = new GuideDownload[cursor.getCount()];
                    idx = 0;
                    while (cursor.moveToNext()) {
                        files[idx++] = new GuideDownload(cursor);
                    }
                    cursor.close();
                    hasData = hasInstallCode;
                    requests = RouteItem.attachTracks(files);
                    synchronized (downloadPending) {
                        downloadPending.addAll(requests);
                    }
                    if (hasData){
                        processQueue();
                    }
                } else {
                    cursor.close();
                }
                database.closeConnection();
            }
        }
    }

    /**
     * A logged-in user with a session sends the code now, with RetryingListener handling the
     * answer. With networkState 1 the code is kept for markLoggedIn; otherwise update 5 is posted.
     */
    void redeemCode(String applyCode) {
        User user;
        HttpRequest request;

        user = settings.getUser();
        if (loggedIn && user != null) {
            request = new HttpRequest(0, 1,
                    HttpRequest.createParams("tipo", "consumeRedeemCode", "id", installId, "idUser", String.valueOf(user.getId()), "install_code", String.valueOf(user.getInstallCode()), "redeem_code", applyCode));
            request.setListener(new RetryingListener(this));
            requestManager.submit(request);
        } else if (networkState == 1){
            pendingApplyCode = applyCode;
        } else {
            postGuideUpdate(5,null);
        }
    }

    /**
     * Walks the preference markers in a fixed order: a pending data version first, either resuming
     * its file or asking for a download code, then a pending news version. Only when neither is
     * left is checkServerData removed and StartTask scheduled, 10 seconds later during syncUpdate
     * and after AppSettings.timeoutMillis otherwise.
     */
    private void resumeSync(SharedPreferences prefs) {
        if (prefs.contains("projectDataVersion")) {
            dataStore.setStateReady();
            if (prefs.contains("dataDownloadCode")) {
                resumeDataDownload(prefs);
            } else {
                requestDataUpdate(prefs);
            }
        } else if (prefs.contains("newsDataVersion")) {
            setStage(2, null);
            newsData.beginLoad();
            if (prefs.contains("newsDownloadCode")) {
                resumeNewsDownload(prefs);
            } else {
                requestNewsUpdate(prefs);
            }
        }
        else {
            SharedPreferences.Editor editor;

            editor = AppSettings.getPreferences().edit();
            editor.remove("checkServerData");
            editor.apply();
            mainHandler.postDelayed(new StartTask(this), syncUpdate ? 10000L : AppSettings.timeoutMillis);
        }
    }

    /**
     * Asks for the news download code between the last local timestamp and the pending one, both
     * converted from ms to seconds. Example: 1500 ms becomes 1.5. Without a pending version it
     * falls back to resumeSync.
     */
    private void requestNewsUpdate(SharedPreferences prefs) {
        HttpRequest request;

        if (prefs.contains("newsDataVersion")){
            request = new HttpRequest(0,1,HttpRequest.createParams("tipo","updateInfoNews","id",installId,"scale",String.valueOf(computeScale(BitmapManager.getInstance().getDensityScale())),"fromTimeStamp",String.valueOf(0.001 * newsData.getLastTimestamp()),
                    "toTimeStamp",String.valueOf(0.001 * prefs.getLong("newsDataVersion",0)),"fields",newsData.getLanguages()));
            request.setMultipart(true);
            request.setRetries(5);
            request.setListener(new NewsCodeListener(this,prefs));
            requestManager.submit(request);
        } else {
            resumeSync(prefs);
        }
    }

    /**
     * Asks for the data download code from the local timestamp to the stored target version, with
     * compatible sent as "1" or "0"; RetryDownloadListener receives the result.
     */
    private void requestDataUpdate(SharedPreferences prefs) {
        HttpRequest request;
        int version;
        boolean compatible;

        version = prefs.getInt("projectDataVersion",0);
        compatible = prefs.getBoolean("projectCompatibleVersion",false);
        request = new HttpRequest(0,1,HttpRequest.createParams("tipo","updateInfoData","id",installId,"fromDataVersion",
                String.valueOf(dataStore.getTimestamp()),"toDataVersion",String.valueOf(version),"compatible",compatible ? "1" : "0"));
        request.setRetries(0);
        request.setListener(new RetryDownloadListener(this,prefs));
        requestManager.submit(request);
    }

    /**
     * Only when the track has no file yet: it looks for "<code>.tmp" in folder 7 and attaches it.
     * A missing file posts 10002 and an unavailable folder 10001, and both return false.
     */
    private boolean checkTempFile(RouteItem item){
        File file;
        JGDatabaseManager databaseManager = this.databaseManager;

        if (item.getTrack().getFile() == null) {
            file = databaseManager.ensureFolder(7,0);
            if (file != null) {
                file = new File(file, item.getTrack().getDownloadCode() + ".tmp");
                if (file.exists()) {
                    item.getTrack().setFile(file);
                } else {
                    postError(item, 10002);
                    return false;
                }
            } else {
                postError(item,10001);
                return false;
            }
        }
        return true;
    }

    /**
     * A guide with an extra part of known size needs the map folder (10001 when unavailable, 10005
     * when it cannot be created) and its temp file. It then opens a map download from that file's
     * metadata. A map with status 0 is attached to the guide and its URL is requested, with
     * LoginListener handling the reply; any other status posts 10004. Guides without such an extra
     * go straight to fetchGuideInfo.
     */
    private void startGuideDownload(RouteItem request){
        GuideDownload item;
        File folder;
        GuideMapDownload map;

        item = getGuide(request);
        if (item != null){
            if (item.hasExtra() && !item.isExtraUnknownSize()){
                folder = databaseManager.ensureFolder(8,0);
                if (folder == null){
                    postError(request,10001);
                    return;
                }
                if (!(folder.exists() || folder.mkdirs())){
                    postError(request,10005);
                    return;
                }
                if (!checkTempFile(request)) {
                    return;
                }
                mainHandler.post(new ProgressStepTask(this,item));
                map = openGuideDb(request);
                if (map != null && map.getStatus() == 0){
                    map.setListener(new ConnectCallback(this,item,request));
                    item.setMap(map);
                    HttpRequest httpRequest = item.requestUrlMap(installId);
                    httpRequest.setListener(new LoginListener(this,map,item,request));
                    requestManager.submit(httpRequest);
                } else {
                    postError(request, 10004);
                }
            } else {
                fetchGuideInfo(request);
            }
        }
    }

    /**
     * Remaining bytes are the guide size minus the temp file length. Example: size 10,000 and file
     * 4,000 leave 6,000, so a resumable request is sent. A temp file of full size or larger skips
     * to requestGuideFetch.
     */
    private void resumeDownload(RouteItem request){
        File file;
        GuideDownload item;

        item = getGuide(request);
        if (item != null){
            int availability = item.getSize();
            file = databaseManager.ensureFolder(7, availability);
            if (file == null) {
                postError(request, 10001);
                return;
            }
            file = new File(file, item.getDownloadCode() + ".tmp");
            long fileSize = file.length();
            fileSize = availability - fileSize;
            if (fileSize > 0) {
                HttpRequest httpRequest = item.requestGuideDownload(installId, settings.getUser(), file);
                httpRequest.setListener(new FileTaskCallback(this,request,item,file));
                requestManager.submit(httpRequest);
            } else {
                requestGuideFetch(request);
            }
        }
    }

    public static boolean isInitialized(){
        return instance != null;
    }

    /**
     * Resets the guide's shown progress on the main thread, then checks its purchases with the
     * server.
     */
    private void pauseDownload(RouteItem request){
        GuideDownload item;

        item = getGuide(request);
        if (item != null){
            mainHandler.post(new ResetProgressTask(this,item));
            fetchGuideCheck(request);
        }
    }

    /**
     * Installs a downloaded guide. A full version imports the temp file as "<id>.db", while an
     * update merges it into the installed database named by the RouteItem base. Without a temp
     * file, the installed database is used as it is. Error codes: 10007 for an update with nothing
     * installed, 10001 or 10002 for a missing database, 10003 when metadata cannot be read. The
     * guias row and download row are then written in one transaction, and the queue moves on.
     */
    private void installGuide(RouteItem request){
        String guideBase;
        File folder;
        JGDatabase item;
        JGDatabase main;
        File tmp;
        boolean full;
        int toConsume;
        GuideDownload task;
        JGDatabase source;
        boolean hasIcons;
        ParamMap params;

        task = getGuide(request);
        if (task != null){
            guideBase = task.getId() + ".db";
            folder = databaseManager.ensureFolder(7, 0);
            if (folder == null) {
                postError(request, 10001);
                return;
            }
            if (!request.getBase().isEmpty()){
                main = databaseManager.createDatabase(7, databaseManager.getResourcePath(7,request.getBase()));
            } else {
                main = null;
            }
            if (main == null && !task.isFullVersion()){
                postError(request, 10007);
                return;
            }
            full = task.isFullVersion();
            // a full version replaces the guide database already installed
            toConsume = (full && main != null) ? 1 : 0;
            hasIcons = true;
            tmp = new File(folder, request.getTrack().getDownloadCode() + ".tmp");
            if (tmp.exists()){
                if (task.isFullVersion()) {
                    item = JGDatabase.importDatabase(tmp, new File(folder, guideBase), true, null);
                } else if (main != null){
                    source = new JGDatabase(tmp);
                    HashSet<Object> types = new HashSet<>();
                    // syncFrom reports the changed table types; icon sets are reloaded later only
                    // when "iconos" was among them.
                    item = main.syncFrom(source,true,null,types,false,false) ? main : null;
                    source.deleteDatabase();
                    hasIcons = types.contains("iconos");
                } else {
                    item = null;
                }
                if (item == null) {
                    postError(request, 10002);
                    return;
                }
            } else {
                if (task.isFullVersion()){
                    item = databaseManager.createDatabase(7, databaseManager.getResourcePath(7,guideBase));
                } else {
                    item = main;
                }
            }
            if (item == null || !item.exists()){
                postError(request, item == null ? 10001 : 10002);
                return;
            }
            if (item.open()){
                params = buildGuideSettings(item);
                if (params == null){
                    postError(request, 10003);
                    return;
                }
                item.putMetadata("dataversion",String.valueOf(task.getToVersion()));
                if (hasIcons){
                    MapGuide.loadIconSets(item,request.getId());
                }
                item.closeConnection();
            } else {
                params = null;
            }
            if (params == null){
                postError(request, 10003);
                return;
            }
            // Tiles are retained from the live map download when there is one, otherwise from the
            // area and map stored in the guide metadata.
            if (!task.isRetainedExtra() && !task.isExtraUnknownSize()){
                GuideMapDownload map = task.getMap();
                if (map != null){
                    GuideMapDownload.retainAreaTiles(map.getAreas(),map.getMapId(),task);
                } else {
                    GuideMapDownload.retainAreaTiles(GuideMapDownload.parseAreas(params.getString("area","")),params.getInt("map",0),task);
                }
            }
            if (!task.isExtraUnknownSize()){
                GuideMapDownload.releaseGuideTiles(request.getId());
            }
            // toConsume is 1 only when main is not null, so main is safe to use here.
            if (toConsume == 1 && main.exists()){
                main.deleteDatabase();
            }
            item = databaseManager.getDatabase(0);
            if (item.open()){
                if (item.beginTransaction()){
                    ContentValues values = new ContentValues(18);
                    values.put("id_guia",params.getInt("idGuia",task.getIdItem()));
                    values.put("zMin",params.getString("zMin","0"));
                    values.put("zMax",params.getString("zMax","28"));
                    values.put("zOrig",params.getString("zOrig","0"));
                    values.put("xOrig",params.getString("xOrig","0"));
                    values.put("yOrig",params.getString("yOrig","0"));
                    values.put("tipo",params.getString("tipo","0"));
                    values.put("area",params.getString("area","<xml></xml>"));
                    values.put("map",params.getString("map","0"));
                    values.put("timeStamp",task.getCreatedSeconds());
                    values.put("dataVersion",task.getToVersion());
                    values.put("defaultPerfil",params.getBoolean("perfil",false));
                    values.put("showPerfil",params.getBoolean("showPerfil",true));
                    values.put("card",params.getString("defaultCard",""));
                    values.put("cardType",params.getInt("cardType",-1));
                    values.put("openType",params.getInt("openType",-1));
                    values.put("added",true);
                    values.put("removed",false);
                    values.put("removable",true);
                    values.put("retainedTiles",true);
                    // A full version inserts a fresh row under the new base, deleting the old row
                    // first when it replaces an installed guide; an update rewrites the existing
                    // row in place.
                    if (task.isFullVersion()){
                        values.put("base",guideBase);
                        if (toConsume == 1){
                            item.deleteRows("guias","id_guia = " + task.getIdItem(), null);
                        }
                        item.insertRow("guias", values);
                    } else {
                        item.updateRows("guias", values, "id_guia = " + task.getIdItem());
                    }
                    item.deleteRows("download","id = " + task.getId(),null);
                    item.commitTransaction();
                }
                item.closeConnection();
            }
            request.resolveTrack();
            Bundle bundle = new Bundle();
            bundle.putInt("guideId", request.getId());
            if (sendNotifications) {
                mainHandler.post(new BundleNotifyTask(this, bundle));
            }
            // Clearing the current request and starting the next one under the same lock keeps
            // other threads from seeing the queue idle in between.
            synchronized (downloadPending) {
                currentRequest = null;
                downloadActive = false;
                processQueue();
            }
        }
    }

    /**
     * Locks the downloadQueue executor object while reading the track; a null request gives null.
     */
    private GuideDownload getGuideFromRequest(RouteItem request){
        synchronized (downloadQueue){
            if (request == null){
                return null;
            } else {
                return request.getTrack();
            }
        }
    }

    /**
     * Applies the news databases, reloads only the changed keys and returns to stage 1 with them.
     */
    private void updateRefresh() {
        Set<Object> changes = newsData.updateDatabases();
        newsData.reload(changes);
        setStage(1,changes);
    }

    /**
     * Clears serverTimestamp and runs the data update; success refreshes the session with
     * purchases and sets state 3, and failure sets state -1.
     */
    final void startDataSync() {
        int result;
        serverTimestamp = 0;

        if (dataStore.update(true)){
            refreshSession(false,true);
            result = 3;
        } else {
            result = -1;
        }
        setState(result);
    }

    /**
     * Matches by id against every waiting item and the running one; callers hold the
     * downloadPending lock.
     */
    private boolean isRequestQueued(RouteItem request){
        for (RouteItem prev: downloadPending){
            if (prev.getId().equals(request.getId())){
                return true;
            }
        }
        return (currentRequest != null && currentRequest.getId().equals(request.getId()));
    }

    /**
     * The removed flag is written before the files are deleted, so a removal cut short is finished
     * by loadRemovedGuides on the next loadSavedState. The RouteItem's card and status are reset
     * afterwards.
     */
    final void markGuideRemoved(RouteItem item){
        JGDatabase database = databaseManager.getDatabase(0);
        ContentValues values;

        if (database != null){
            if (database.open()){
                values = new ContentValues(1);
                values.put("removed",true);
                database.updateRows("guias",values,"id_guia = " + String.valueOf(item.getId()));
                database.closeConnection();
                removeGuide(item.getId(),item.getBase());
                item.clearCard();
                item.resetStatus();
            }
        }
    }

    /**
     * Logs the stored user in again; returns false when there is no user.
     */
    private boolean applyCurrentSettings() {
        if (settings.getUser() != null){
            applyNewsResponse(settings.getUser());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the map download from the metadata of the downloaded temp guide database; posts 10001
     * or 10002 and returns null when it is missing.
     */
    private GuideMapDownload openGuideDb(RouteItem request) {
        JGDatabase database;
        GuideMapDownload map = null;
        JGDatabaseManager databaseManager = this.databaseManager;

        database = databaseManager.createDatabase(7, databaseManager.getResourcePath(7,request.getTrack().getDownloadCode() + ".tmp"));
        if (database != null && database.exists()){
            map = new GuideMapDownload(database.getMetadata());
        } else {
            postError(request,database == null ? 10001 : 10002);
        }
        return map;
    }

    /**
     * Reports the app, scale, device and versions to the server; appVersion is always sent as
     * "1.0". ErrorListener handles the reply.
     */
    final void requestAppInfo(){
        HttpRequest request = new HttpRequest(0,1,HttpRequest.createParams("tipo","getApp","id",installId,"idApp",requestManager.getAppId(),"escala",String.valueOf(scaleLevel),"device",deviceName,"versionData",String.valueOf(dataStore.getTimestamp()),"osVersion",String.valueOf(Build.VERSION.SDK_INT)
            ,"news",String.valueOf(newsData.getSavedVersion()),"appVersion",String.valueOf(1.0F)));
        request.setRetries(0);
        request.setListener(new ErrorListener(this));
        requestManager.submit(request);
    }

    /**
     * Order: finish flagged removals, drop cancelled downloads and their temp files, then purge
     * guides whose map database is gone.
     */
    final void loadSavedState() {
        loadRemovedGuides();
        cleanCanceledDownloads();
        purgeUnusedMaps();
    }

    /**
     * Shows progress for the guide and requests its downloaded-extra info; InstallGuideCallback
     * continues from the answer.
     */
    final void fetchGuideInfo(RouteItem request){
        GuideDownload item;

        item = getGuide(request);
        if (item != null){
            mainHandler.post(new ProgressTask(this,item));
            HttpRequest httpRequest = item.requestDownloadedExtraGuide(installId,settings.getUser());
            httpRequest.setListener(new InstallGuideCallback(this, request));
            requestManager.submit(httpRequest);
        }
    }

    /**
     * A leftover checkServerData marker means an earlier check is still being processed, so it
     * resumes from the stored keys. Otherwise stale data markers and newsDataVersion are cleared
     * and the check is sent, with times in seconds. Pending log entries are attached as multipart
     * "data" when there are any, and the log pair goes to PairListener.
     */
    final void checkServer() {
        if (AppSettings.getPreferences().contains("checkServerData")){
            resumeSync(AppSettings.getPreferences());
            return;
        }
        clearSyncPrefs();
        HttpRequest request = new HttpRequest(0,1,HttpRequest.createParams("tipo","checkServerData","id",installId,"versionData",String.valueOf(dataStore.getTimestamp()),
                "runningTime",String.valueOf(0.001 * LogManager.getInstance().getRunningTime()),"timeStamp",String.valueOf(0.001 * newsData.getLastTimestamp())));
        Pair<Long,String> lastLog = LogManager.getInstance().getEntriesAsXml();
        if (lastLog.first >= 0){
            request.setMultipart(true);
            request.addParam("data",lastLog.second);
        }
        request.setRetries(0);
        request.setListener(new PairListener(this,lastLog));
        requestManager.submit(request);
    }

    /**
     * Records the extra part as downloaded before installing, so installGuide sees it.
     */
    final void installFinishedGuide(RouteItem request){
        GuideDownload item;

        item = getGuide(request);
        if (item != null){
            item.markExtraDownloaded();
            installGuide(request);
        }
    }

    /**
     * For each cancelled download row, deletes its temp guide database. When the row still has a
     * pending map, that map's temp database is also deleted, once per map id, with maps used as a
     * seen-set. Each row is deleted, every touched map is marked pending again, and the tile flag
     * is recomputed.
     */
    private void cleanCanceledDownloads(){
        JGDatabase database;
        JGDatabaseManager databaseManager = this.databaseManager;
        CursorReader cursor;

        database = databaseManager.getDatabase(0);
        if (database != null){
            if (database.open()){
                cursor = database.query("SELECT * FROM download WHERE canceled = 1");
                SparseIntArray maps = new SparseIntArray();
                GuideMapDownload map;
                JGDatabase download;
                GuideDownload item;
                while (cursor.moveToNext()){
                    item = new GuideDownload(cursor);
                    if (item.getDownloadCode() != null) {
                        download = databaseManager.createDatabase(7, databaseManager.getResourcePath(7, item.getDownloadCode() + ".tmp"));
                        if (download.exists()) {
                            if (item.hasExtra() && item.hasPendingMap()) {
                                map = new GuideMapDownload(download.getMetadata());
                                if (maps.get(map.getMapId(),0) == 0){
                                    map.deleteTempDatabase();
                                    maps.put(map.getMapId(),1);
                                }
                            }
                            download.deleteDatabase();
                        }
                    }
                    database.executeSql("DELETE FROM download WHERE id = " + item.getId());
                }
                cursor.close();
                database.closeConnection();
                if (maps.size() > 0){
                    for (int i = 0; i < maps.size(); i++){
                        GuideMapDownload.markPending(maps.keyAt(i));
                    }
                }
                GuideMapDownload.setEnabled(enabled && (!downloadActive && !switching));
            }
        }
    }

    /**
     * Requests the downloaded-guide confirmation; ResumeGuideCallback continues from the answer.
     */
    final void requestGuideFetch(RouteItem request){
        GuideDownload item;

        item = getGuide(request);
        if (item != null){
            HttpRequest httpRequest = item.requestDownloadedGuide(installId,settings.getUser());
            httpRequest.setListener(new ResumeGuideCallback(this, request));
            requestManager.submit(httpRequest);
        }
    }

    /**
     * Clears the data markers and newsDataVersion; the news download code and size are left as
     * they are.
     */
    private void clearSyncPrefs(){
        AppSettings.getPreferences().edit()
                .remove("projectDataVersion")
                .remove("projectCompatibleVersion")
                .remove("dataDownloadCode")
                .remove("dataDownloadSize")
                .remove("newsDataVersion")
                .apply();
    }

    /**
     * Marks the data part downloaded, then moves on to the purchases check.
     */
    final void resumeGuide(RouteItem request){
        GuideDownload item;

        item = getGuide(request);
        if (item != null){
            item.markDataDownloaded();
            pauseDownload(request);
        }
    }

    /**
     * 3 when only Wi-Fi or a limited network is allowed, else -1. With -1 and connectivity below
     * 3, getGuide stops and posts a notice instead of continuing.
     */
    private int computeNetworkMode(){
        int policy;

        if (onlyWifi || limitedNetwork){
            policy = 3;
        } else {
            policy = -1;
        }
        return policy;
    }

    /**
     * Marks purchases downloaded, then starts the guide's own download.
     */
    final void startGuide(RouteItem request){
        GuideDownload item;

        item = getGuide(request);
        if (item != null){
            item.markPurchasesDownloaded();
            startGuideDownload(request);
        }
    }

    /**
     * Builds "brand model (serial)" and cuts it to 80 characters; the scale level comes from the
     * density in use.
     */
    @SuppressLint("HardwareIds")
    private void loadDeviceInfo() {
        deviceName = String.format("%s %s (%s)",Build.BRAND,Build.MODEL,Build.SERIAL);
        if (deviceName.length() > 80){
            deviceName = deviceName.substring(0,80);
        }
        scaleLevel = computeScale(screenDensity);
    }

    /**
     * Shows full progress and requests the purchases check; PauseGuideCallback continues from the
     * answer.
     */
    private void fetchGuideCheck(RouteItem request){
        GuideDownload item;

        item = getGuide(request);
        if (item != null){
            mainHandler.post(new FullProgressTask(this,item));
            HttpRequest httpRequest = item.requestDownloadedPurchasesGuide(installId,settings.getUser());
            httpRequest.setListener(new PauseGuideCallback(this, request));
            requestManager.submit(httpRequest);
        }
    }

    /**
     * First step of every new download, reached from cancel state 1; ServerTaskCallback handles
     * the download info.
     */
    private void fetchGuideTiles(RouteItem request) {
        GuideDownload item;

        item = getGuide(request);
        if (item != null){
            HttpRequest httpRequest = item.requestDownloadInfoGuide(installId,settings.getUser());
            httpRequest.setListener(new ServerTaskCallback(this, request));
            requestManager.submit(httpRequest);
        }
    }

    /**
     * Opens database 0, falling back to the bundled asset; returns false only when that reset
     * fails too. From the metadata it reads the install id, an appVersion raised to at least 1,
     * and the scale: the first run stores the current density, later runs replace it with the
     * stored one. Empty metadata counts as version 1 with user "0". The schema is upgraded when
     * older than the configured version, then the user and device info are loaded.
     */
    final boolean loadDatabase(){
        JGDatabase database;
        ParamMap params;
        String userId;
        int dataVersion;
        float scale;

        database = databaseManager.getDatabase(0);
        if (!database.open()){
            if (!database.resetFromAsset()){
                LogManager.logWithError(1001,"","irreparable");
                return false;
            }
            LogManager.log(1001);
        }
        hasInstallId = false;
        params = database.getMetadata();
        if (params.size() > 0){
            installId = params.getString("idInstall","0");
            hasInstallId = !installId.equals("0");
            appVersion = params.getFloat("appVersion",0f);
            if (appVersion < 1){
                appVersion = 1;
                database.putMetadata("appVersion",String.valueOf(appVersion));
            }
            scale = params.getFloat("scale",-1f);
            if (scale < 0){
                database.putMetadata("scale", String.valueOf(screenDensity));
            } else {
                screenDensity = scale;
            }
            userId = params.getString("idUser","0");
            dataVersion = params.getInt("version",0);
        } else {
            userId = "0";
            dataVersion = 1;
        }
        if (dataVersion < SettingsManager.getInstance().getInt("dataVersion",0)){
            upgradeDatabase(database,dataVersion);
        }
        if (!hasInstallId){
            installId = "0";
        }
        settings.loadUser(database,Long.parseLong(userId));
        database.closeConnection();
        loadDeviceInfo();
        return true;
    }

    /**
     * Without an install code only the tile flag is refreshed. When idle, waiting entries are
     * polled until one has a track, and the rest are renumbered. A fresh track (cancel state 0) is
     * set to 1 so dispatchRequest begins with fetchGuideTiles. The request is dispatched only when
     * the connection meets the track's requirement.
     */
    final void processQueue() {
        synchronized (downloadPending){

            if (!hasInstallCode){
                GuideMapDownload.setEnabled(enabled);
                return;
            }
            if (!downloadActive) {
                if (downloadPending.size() > 0) {
                    GuideDownload download = null;
                    // skip queued entries that have no download attached
                    while (download == null && downloadPending.size() > 0) {
                        currentRequest = downloadPending.poll();
                        download = currentRequest.getTrack();
                    }
                    renumberQueue();
                    if (download != null){
                        downloadActive = true;
                        if (download.getCancelState() == 0){
                            download.setCancelState(1);
                        }

                        waitingConnection = currentRequest.getTrack().getConnection() > requestManager.getConnectivity();
                        if (!waitingConnection) {
                            dispatchRequest(currentRequest);
                        }
                    }
                }
            }
            GuideMapDownload.setEnabled(enabled && (!downloadActive && !switching));
        }
    }

    /**
     * Only available tracks are cancelled. The running one is cleared and the next started; a
     * waiting one is removed and the rest renumbered. Temp files and the download row are deleted
     * outside the lock, and only when a download code existed.
     */
    final void cancelRequest(RouteItem request){
        GuideDownload item = request.getTrack();
        boolean hasCode;

        if (item != null && item.isAvailable()){
            synchronized (downloadPending){
                hasCode = item.hasDownloadCode();
                item.cancel();
                if (currentRequest == request){
                    currentRequest = null;
                    downloadActive = false;
                    processQueue();
                } else if (downloadPending.contains(request)){
                    downloadPending.remove(request);
                    renumberQueue();
                }
            }
            if (hasCode){
                cleanupDownload(item);
            }
            mainHandler.post(new NotifyListenersTask(this,request,item));
        }
    }

    /**
     * Observers see -2 when a whole-database update waits with networkState 0, otherwise the plain
     * state. Example: syncUpdate set, networkState 0, state 2 gives -2. A post happens only when
     * the visible value changes.
     */
    final void updateState() {
        int newState;

        newState = (syncUpdate && (networkState == 0)) ? -2 : state;
        if (currentState != newState) {
            currentState = newState;
            mainHandler.post(new ListenerTask(this));
        }
    }

    /**
     * Chooses the next step from the track's cancel state: 1 fetches download info, 3 resumes the
     * file, 4 checks purchases, 5 starts the guide download, 6 installs, -1 cancels. Other states
     * do nothing.
     */
    final void dispatchRequest(RouteItem request){
        if (request == null || request.getTrack() == null){
            processQueue();
            return;
        }
        switch (request.getTrack().getCancelState()){
            case 1:
                fetchGuideTiles(request);
                break;
            case 3:
                resumeDownload(request);
                break;
            case 4:
                pauseDownload(request);
                break;
            case 5:
                startGuideDownload(request);
                break;
            case -1:
                cancelRequest(request);
                break;
            case 6:
                installGuide(request);
                break;
            default:
                break;
        }
    }

    /**
     * Refreshes offlineMode from Wi-Fi on each call and returns null for a missing or cancelled
     * track or while offline. A track that still needs a connection choice (-1) while connectivity
     * is below 3 also returns null. With a Wi-Fi-only or limited network it is set to 3 and waits;
     * otherwise a ConnectRunnable is attached and ErrorNotifyRunnable posted.
     */
    private GuideDownload getGuide(RouteItem request) {
        GuideDownload guide = getGuideFromRequest(request);
        offlineMode = !isWifiConnected();
        if (guide == null || guide.getCancelState() == -1 || offlineMode){
            return null;
        }
        if (guide.getConnection() == -1 && requestManager.getConnectivity() < 3){
            if (limitedNetwork || onlyWifi){
                guide.setConnection(3);
                waitingConnection = true;
            } else {
                guide.setCallback(new ConnectRunnable(this,guide,request));
                mainHandler.post(new ErrorNotifyRunnable(this,request,guide));
            }
            return null;
        } else {
            return guide;
        }
    }

    /**
     * Runs once per session: starts the sync and sends any redeem code kept while logged out.
     */
    private void markLoggedIn(){
        if (!loggedIn) {
            loggedIn = true;
            triggerSync();
            if (pendingApplyCode != null){
                redeemCode(pendingApplyCode);
                pendingApplyCode = null;
            }
        }
    }

    /**
     * Does nothing until markLoggedIn has run.
     */
    final void triggerSync(){
        if (loggedIn) {
            serverQueue.execute(pauseTask);
        }
    }

    /**
     * Same connection test as processQueue; returns whether the request was dispatched.
     */
    final boolean checkQuota(RouteItem request){
        waitingConnection = request.getTrack().getConnection() > requestManager.getConnectivity();
        if (!waitingConnection){
            dispatchRequest(request);
        }
        return !waitingConnection;
    }

    /**
     * Numbers waiting downloads from 1 and skips entries without a track; three entries with the
     * middle one trackless get 1 and 2.
     */
    private void renumberQueue() {
        int position = 1;
        for (RouteItem navigationItem: downloadPending){
            GuideDownload info = navigationItem.getTrack();
            if (info != null){
                info.setStatus(position++);
            }
        }
    }

    public RequestDispatcher getRequestManager() {
        return requestManager;
    }

    /**
     * The news cache reduction is subtracted first; only a positive remainder, cast to int, goes
     * to the data store.
     */
    public void trimCache(long level){
        if (newsData != null){
            level -= newsData.measureCacheReduction();
        }
        if (level > 0 && dataStore != null){
            dataStore.getAreaFlags((int)level);
        }
    }

    /**
     * Message state is restored only on the first call; the pending redeem code is read from every
     * non-null bundle and becomes null when absent.
     */
    public void restoreState(Bundle icicle){
        if (firstLaunch) {
            if (icicle != null){
                messageManager.restoreState(icicle);
            }
            firstLaunch = false;
        }
        if (icicle != null){
            pendingApplyCode = icicle.getString("pendingApplyCode");
        }
    }

    /**
     * Only when the user accepts the new favourite: the RouteItem is marked selected, the data
     * store is told, and the pair is written to favorites with replaceRow.
     */
    public void addFavorite(RouteItem request){
        User user = settings.getUser();
        ContentValues values;
        JGDatabase database;

        if (user != null){
            if (user.addFavorite(request.getId())){
                request.setSelected(true);
                dataStore.notifyAreaChanged(request.getId());
                database = databaseManager.getDatabase(0);
                if (database.open()){
                    values = new ContentValues(2);
                    values.put("id_guia",request.getId());
                    values.put("id_user", user.getId());
                    database.replaceRow("favorites",values);
                    database.closeConnection();
                }
            }
        }
    }

    /**
     * Runs under the lock on this. A change to status 1 after getGuide saw no Wi-Fi re-dispatches
     * the running download, unless it is still waiting for a connection. Every change is posted
     * through NotifyDataTask.
     */
    @Override
    public synchronized void onStatusChanged(RequestDispatcher dispatcher, int status) {
        int prevStatus = networkState;

        if (status != prevStatus){
            networkState = status;
            if (syncUpdate){
                updateState();
            }
            if (offlineMode && status == 1){
                if (hasInstallCode && downloadActive && !waitingConnection){
                    dispatchRequest(currentRequest);
                }
                offlineMode = false;
            }
            mainHandler.post(new NotifyDataTask(this));
        }
    }

    /**
     * Null lists are skipped. New package states from news post stage 3 and then 1 so observers
     * reload.
     */
    @Override
    public void onSyncDone(PurchaseList purchases, SubscriptionList subscriptions) {
        if (purchases != null){
            dataStore.setPurchases(purchases);
            if (newsData.setPackageState(purchases)){
                postSetChanged(3,null);
                postSetChanged(1,null);
            }
        }
        if (subscriptions != null){
            RouteItem.applyGroups(subscriptions);
        }
    }

    /**
     * A null listener is still added to the list; a non-null one hears the current visible state
     * at once.
     */
    public synchronized void addListener(DownloadObserver listener){
        listeners.add(listener);
        if (listener != null){
            listener.onStateChanged(this,currentState);
        }
    }

    public void runQuery(String query){
        serverQueue.execute(new ErrorMessageTask(this,query));
    }

    /**
     * Starts a data sync only when not already in state 4, online or forced, no whole-database
     * update is running, and the data store reports state 2. Example: offline with immediate false
     * returns false; immediate true with store state 2 runs RefreshTask.
     */
    public synchronized boolean tryStartSync(boolean immediate) {

        if (state != 4 && (immediate || !offline) && !syncUpdate && (dataStore.getState() == 2)){
            setState(4);
            serverQueue.execute(new RefreshTask(this));
            return true;
        }
        return false;
    }

    public void saveState(Bundle outState) {
        if (outState != null){
            messageManager.saveState(outState);
            outState.putString("pendingApplyCode",pendingApplyCode);
        }
    }

    /**
     * Locks downloadPending so the tile flag matches the download and switching
     * flags.
     */
    public void setEnabled(boolean value){
        synchronized (downloadPending){
            if (enabled != value){
                enabled = value;
            }
            GuideMapDownload.setEnabled(enabled && (!downloadActive && !switching));
        }
    }

    /**
     * Returns true when the item was already queued or a new download entry was created. New
     * entries use computeNetworkMode. When idle a ReloadTask is scheduled, even for an item
     * already queued; when busy the new entry shows its queue position.
     */
    public boolean enqueueDownload(RouteItem navigationItem) {
        boolean result = false, alreadyQueued;
        GuideDownload entry = null;

        if (navigationItem != null && settings.getUser() != null){
            synchronized (downloadPending) {
                alreadyQueued = isRequestQueued(navigationItem);
                if (!alreadyQueued) {
                    entry = GuideDownload.insert(navigationItem,settings.getUser(),computeNetworkMode());
                    downloadPending.add(navigationItem);
                }
                if (!downloadActive) {
                    downloadQueue.execute(new ReloadTask(this));
                } else {
                    if (entry != null) {
                        entry.setStatus(downloadPending.size());
                    }
                }
            }
            result = alreadyQueued || entry != null;
        }
        return result;
    }

    public synchronized boolean removeListener(DownloadObserver listener) {
        return listeners.remove(listener);
    }

    public JGMessageManager getMessageManager() {
        return messageManager;
    }

    /**
     * Requeueing runs on downloadQueue so it follows any step still running there.
     */
    public void queueRequest(RouteItem request) {
        if (request != null){
            downloadQueue.execute(new ReplyTask(this,request));
        }
    }

    /**
     * Each change calls tryStartSync(false), so going online can start a pending sync.
     */
    public synchronized void setOfflineMode(boolean value) {
        if (offline != value){
            offline = value;
            tryStartSync(false);
        }
    }

    public NewsManager getNewsData() {
        return newsData;
    }

    public void removeFavorite(RouteItem request) {
        User user = settings.getUser();
        JGDatabase database;

        if (user != null && user.removeFavorite(request.getId())){
            request.setSelected(false);
            dataStore.notifyState(request.getId());
            database = databaseManager.getDatabase(0);
            if (database.open()){
                database.deleteRows("favorites","id_guia = ? AND id_user = ?", new String[]{ String.valueOf(request.getId()),String.valueOf(user.getId())});
                database.closeConnection();
            }
        }
    }

    public void setSendNotifications(boolean enable){
        sendNotifications = enable;
    }

    public synchronized int getStage() {
        return stage;
    }

    /**
     * Only installable items in state 4 or 5 are reset to pending and requeued on downloadQueue.
     */
    public void retryRequest(RouteItem request){
        if (request != null && request.isInstallable() && (request.getState() == 4 || request.getState() == 5)){
            request.markPending();
            downloadQueue.execute(new MessageTask(this,request));
        }
    }

    public DataManager getDataStore() {
        return dataStore;
    }

    /**
     * Runs once: state 1, sub-program reload, then a connection check on serverQueue.
     */
    public void start() {
        if (!started){
            started = true;
            setState(1);
            dataStore.reloadSubPrograms();
            serverQueue.execute(new ConnectionCheckTask(this));
        }
    }

    public synchronized boolean isWifiConnected() {
        return networkState == 1;
    }

    public void trimMemory() {
        if (newsData != null){
            newsData.measureCacheReduction();
        }
        if (dataStore != null) {
            Log.d("Memory", String.format("freed %d memory", dataStore.getVersion()));
        }
    }

    /**
     * Base listener for guide download steps, tied to one RouteItem. Errors of kind 3 retry after
     * 5 s for HTTP 408 or 409 and after 60 s otherwise. Kind 4 passes its code to
     * handleRequestError, and every other kind passes -1. Successes go on to downloadQueue.
     */
    abstract class DownloadCallback extends RequestListenerAdapter{
        final ProjectManager manager = ProjectManager.this;
        final RouteItem request;

        DownloadCallback(RouteItem request) {
            this.request = request;
        }

        @Override
        public void onError(HttpRequest httpRequest, int error1, int error2, ParamMap response) {
            if (error1 != 3){
                handleRequestError(request, error1 != 4 ? -1 : error2);
            } else {
                // retry sooner on timeout or conflict responses
                mainHandler.postDelayed(new PostScheduleRunnable(this), error2 != 408 && error2 != 409 ? 60000L : 5000L);
            }
        }

        @Override
        public void onSuccess(HttpRequest httpRequest, HttpResponse response) {
            downloadQueue.execute(new ResultDispatchRunnable(this,response));
        }

        public abstract void onSuccess(HttpResponse response, RouteItem request);

        @Override
        public void onCancelled(HttpRequest httpRequest) {
            // A cancelled request is handed on like a success with a null response.
            onSuccess(httpRequest,null);
        }
    }
}
