/*
 * Represents one guide download, mirrored in a row of the download table, and steps it through its
 * stages: server info, the data file, purchases and an extra part tied to an optional
 * GuideMapDownload. Instances come either from an existing row through the CursorReader
 * constructor or from insert, which creates the row. Every stage change writes its columns with
 * execSql and publishes the stage from computeStatus through setCancelState. The request methods
 * build HttpRequest objects and remember the last one so that cancel can abort it, while status
 * and progress changes reach the GuideDownloadListener.
 */
package com.meldetec.rutando.jg.download.guide;

import android.content.ContentValues;
import android.os.Handler;
import android.util.Log;

import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.database.JGDatabaseManager;
import com.meldetec.rutando.jg.content2.RouteItem;
import com.meldetec.rutando.jg.download.info.User;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

public class GuideDownload {
    /**
     * Queue order assigned by insert: one above the largest priority already stored.
     */
    private int priority;
    /**
     * Fractions from 0 to 1 for the data, extra and purchases parts; getDownloadedBytes weights
     * each by its size.
     */
    private float progress, extraProgress, purchasesProgress;
    private String downloadCode;
    private File guideFile = null;
    /**
     * totalSize is the sum of the three part sizes and is recomputed whenever they are set.
     */
    private int size, extraSize, totalSize, purchasesSize;
    /**
     * hasExtra is false when the stored extraSize is -1, and extraUnknownSize is true when it is
     * -2.
     */
    private boolean hasExtra, extraUnknownSize, downloadedData, downloadedExtra, retainedExtra;
    private String id;
    private long idUser;
    /**
     * fromVersion -1 marks a full-version download (see isFullVersion).
     */
    private int idItem, type, fromVersion, toVersion;
    private boolean downloadedPurchases;
    private Date created;
    /**
     * status is -1 until setStatus first changes it; cancelState is -1 once canceled, otherwise
     * the last stage code published.
     */
    private int status, cancelState;
    /**
     * A value of -1 is read as 3 by getEffectiveConnection.
     */
    private int connection;
    /**
     * Runs after every setConnection call, whether or not the value changed.
     */
    private Runnable callback = null;
    GuideDownloadListener listener = null;
    /**
     * Last request built, kept so that cancel can abort it.
     */
    private HttpRequest currentRequest = null;
    private GuideMapDownload map;
    /**
     * Posts status, completion and cancel-state notifications to the main thread.
     */
    private static final Handler mainHandler = new Handler(android.os.Looper.getMainLooper());

    public void setCancelState(int state) {
        cancelState = state;
        // The listener learns the new state through an ErrorNotifier posted to the main thread, so
        // the notification is asynchronous.
        if (mainHandler != null)
            mainHandler.post(new ErrorNotifier(this, state));
        else if (listener != null)
            listener.onCancelChanged(this, cancelState);
    }

    public GuideDownload(CursorReader cursor) {
        status = -1;
        downloadCode = cursor.getString("codDownload");
        // Stored extraSize markers: -1 means no extra part and -2 means an extra of unknown size;
        // both are clamped to 0 before the total. For example, -2 gives hasExtra true,
        // extraUnknownSize true and extraSize 0.
        extraSize = cursor.getIntOrDefault("extraSize", 0);
        hasExtra = (extraSize != -1);
        extraUnknownSize = (extraSize == -2);
        extraSize = Math.max(extraSize, 0);
        size = cursor.getIntOrDefault("size", 0);
        purchasesSize = cursor.getIntOrDefault("purchasesSize", 0);
        totalSize = size + extraSize + purchasesSize;
        id = cursor.getString("id");
        idUser = cursor.getLong("idUser");
        idItem = cursor.getInt("idItem");
        type = cursor.getIntOrDefault("type", 0);
        double created_double = cursor.getDouble("created");
        // created is stored in seconds as a double; for example, 1.5 becomes 1500 ms.
        this.created = new Date((long) (1000 * created_double));
        fromVersion = cursor.getIntOrDefault("fromVersion", -1);
        toVersion = cursor.getInt("toVersion");
        downloadedData = cursor.getBoolean("downloadedData");
        downloadedExtra = cursor.getBoolean("downloadedExtra");
        retainedExtra = cursor.getBoolean("retainedExtra");
        connection = cursor.getInt("connection");
        map = null;
        // A canceled row publishes -1; any other row publishes the stage derived from its flags.
        if (cursor.getBoolean("canceled"))
            setCancelState(-1);
        else
            setCancelState(computeStatus());
    }

    private GuideDownload(RouteItem route, User user) {
        // A new download starts with no code, nothing downloaded and connection 1; insert then
        // overrides connection and priority.
        status = -1;
        type = 0;
        created = new Date();
        cancelState = 0;
        idUser = user.getId();
        idItem = route.getId();
        fromVersion = route.getRemoteDataVersion();
        toVersion = route.getDataVersion();
        downloadCode = "";
        downloadedData = downloadedPurchases = downloadedExtra = retainedExtra = hasExtra = false;
        connection = 1;
        map = null;
    }

    private HttpRequest createRequest(String action, String serial, User user) {
        // Shared by the downloaded*Guide acknowledgements. It sends the current downloadCode,
        // which is empty until applyServerInfo or a stored row sets it.
        HashMap<String, String> params = HttpRequest.createParams("tipo", action, "id", serial, "idUser", String.valueOf(user.getId()), "install_code", user.getInstallCode(), "codDescarga", downloadCode);
        currentRequest = new HttpRequest(0, 1, params);
        currentRequest.setRetries(0);
        return currentRequest;
    }

    public static GuideDownload insert(RouteItem r, User u, int connection) {
        JGDatabaseManager dbManager = JGDatabaseManager.getInstance();
        JGDatabase db = dbManager.getDatabase(0);
        CursorReader cursor;
        // Returns null, without creating anything, when the database is unavailable.
        if (db == null || !db.open())
            return null;
        GuideDownload ret = new GuideDownload(r, u);
        // COALESCE gives 0 on an empty table and otherwise max+1; for example, priorities up to 4
        // give 5.
        cursor = db.query("SELECT COALESCE(MAX(priority) + 1,0) from Download");
        ret.priority = cursor.moveToNext() ? cursor.getIntAt(0) : 0;
        ret.connection = connection;
        cursor.close();
        ContentValues cv = new ContentValues(12);
        cv.put("idUser", ret.idUser);
        cv.put("idItem", ret.idItem);
        cv.put("type", ret.type);
        cv.put("priority", ret.priority);
        // created is written in seconds, matching the constructor that reads it back.
        cv.put("created", ret.created.getTime() * 0.001);
        cv.put("fromVersion", ret.fromVersion);
        cv.put("toVersion", ret.toVersion);
        cv.put("downloadedData", ret.downloadedData ? 1 : 0);
        cv.put("downloadedExtra", ret.downloadedExtra ? 1 : 0);
        cv.put("downloadedPurchases", ret.downloadedPurchases ? 1 : 0);
        cv.put("retainedExtra", ret.retainedExtra ? 1 : 0);
        cv.put("canceled", ret.cancelState == -1 ? 1 : 0);
        cv.put("connection", ret.connection);
        long id = db.insertRow("download", cv);
        // On a failed insert (-1), id stays null.
        if (id > -1)
            ret.id = String.valueOf(id);
        db.closeConnection();
        // Links the route to this download before returning it.
        r.setTrack(ret);
        return ret;
    }

    /**
     * Skips the statement without any error when the database cannot be opened.
     */
    private void execSql(String sql, Object[] params) {
        JGDatabaseManager dbManager = JGDatabaseManager.getInstance();
        JGDatabase db = dbManager.getDatabase(0);
        if (db == null || !db.open())
            return;
        db.executeSqlWithArgs(sql, params);
        db.closeConnection();
    }

    public void applyServerInfo(HttpResponse jObject) {
        // compras is stored as both purchases and pendingPurchases; markPurchasesDownloaded later
        // clears the pending copy.
        String compras = jObject.getString("compras", "");
        this.downloadCode = jObject.getString("codDescarga", "");
        this.size = jObject.getInt("tamDescarga", 0);
        this.extraSize = jObject.getInt("tamDescargaExtra", 0);
        this.purchasesSize = jObject.getInt("tamDescargaCompras", 0);
        this.hasExtra = (this.extraSize != -1);
        this.extraUnknownSize = (this.extraSize == -2);
        // A positive server extraSize gets a 1.5x margin (1000 becomes 1500), 0 means the extra
        // equals the main size, and the -1 and -2 markers are kept unchanged.
        if (this.extraSize > 0)
            this.extraSize = Math.round(1.5f * this.extraSize);
        else if (this.extraSize == 0)
            this.extraSize = this.size;
        this.totalSize = this.size + this.extraSize + this.purchasesSize;
        // New sizes restart all progress from zero.
        this.progress = this.extraProgress = this.purchasesProgress = 0;
        // A missing flag counts as a full version, which resets fromVersion to -1.
        if (jObject.getBoolean("isFullVersion", true))
            this.fromVersion = -1;
        execSql("UPDATE download SET codDownload = ?, size = ?, extraSize = ?," +
                        "purchasesSize = ?, purchases= ?, pendingPurchases=?, fromVersion = ?  WHERE id = ?",
                new Object[]{this.downloadCode, this.size, this.extraSize, this.purchasesSize,
                        compras, compras, this.fromVersion, this.id});
        setCancelState(3);
    }

    public void setListener(GuideDownloadListener listener) {
        this.listener = listener;
    }

    public void setMap(GuideMapDownload map) {
        this.map = map;
    }

    public void setFile(File file) {
        this.guideFile = file;
    }

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

    void setRetainedExtra(boolean value) {
        this.retainedExtra = value;
    }

    public int computeStatus() {
        // Stages in order: 0 no download code, 3 data pending, 4 purchases pending, 5 extra
        // pending, 6 all done; the first missing step decides the result.
        if (downloadCode.length() == 0) return 0;
        else if (!downloadedData) return 3;
        else if (!downloadedPurchases) return 4;
        else if (!downloadedExtra) return 5;
        return 6;
    }

    private int getEffectiveConnection() {
        // -1 maps to 3, and every other value passes through unchanged.
        return (connection == -1) ? 3 : connection;
    }

    public int getDownloadedBytes() {
        // A weighted sum truncated to int; for example, size 1000 at 0.5 plus extra 1500 at 0.2
        // gives 800.
        return (int) (this.size * this.progress + this.extraSize * this.extraProgress + this.purchasesSize * this.purchasesProgress);
    }

    /* Propiedades */
    public double getCreatedSeconds() {
        return .001 * created.getTime();
    }

    public int getCancelState() {
        return cancelState;
    }

    public int getConnection() {
        return this.connection;
    }

    public String getDownloadCode() {
        return downloadCode;
    }

    public File getFile() {
        return guideFile;
    }

    public String getId() {
        return id;
    }

    public GuideMapDownload getMap() {
        return this.map;
    }

    public int getSize() {
        return this.size;
    }

    public int getStatus() {
        return status;
    }

    public int getToVersion() {
        return toVersion;
    }

    public int getTotalSize() {
        return this.totalSize;
    }

    public int getIdItem() {
        return idItem;
    }

    public boolean hasExtra() {
        return hasExtra;
    }

    public boolean isAvailable() {
        return true;
    }

    public boolean isDownloadedData() {
        return downloadedData;
    }

    public boolean isExtraUnknownSize() {
        return extraUnknownSize;
    }

    public boolean isFullVersion() {
        return fromVersion == -1;
    }

    public boolean isRetainedExtra() {
        return retainedExtra;
    }

    /**
     * Map tiles written by the extra download stay unretained until the guide is installed.
     */
    public boolean hasPendingMap() {
        return !retainedExtra;
    }

    public boolean hasDownloadCode() {
        return downloadCode.length() != 0;
    }

    /* Peticiones */
    public HttpRequest requestUrlMap(String itemSs) {
        // Returns null when no map is attached, leaving currentRequest unchanged.
        if (this.map == null) return null;
        HashMap<String, String> params = HttpRequest.createParams("tipo", "urlMapDownload", "id", itemSs, "idMap", String.valueOf(map.getMapId()));
        currentRequest = new HttpRequest(0, 1, params);
        currentRequest.setRetries(0);
        return currentRequest;
    }

    public HttpRequest requestDownloadInfoGuide(String itemSs, User user) {
        // Always sends fullVersion "0" with the stored version range, where a fromVersion of -1
        // marks a full version.
        HashMap<String, String> params = HttpRequest.createParams("tipo", "getDownloadInfoGuide", "id", itemSs, "idItem", String.valueOf(idItem), "idUser", String.valueOf(user.getId()), "install_code", user.getInstallCode(), "fullVersion", "0", "fromDataVersion", String.valueOf(fromVersion), "toDataVersion", String.valueOf(toVersion));
        currentRequest = new HttpRequest(0, 1, params);
        currentRequest.setRetries(0);
        return currentRequest;
    }

    public HttpRequest requestGuideDownload(String itemSs, User user, File file) {
        HashMap<String, String> params = HttpRequest.createParams("tipo", "downloadGuide", "id", itemSs, "idUser", String.valueOf(user.getId()), "install_code", user.getInstallCode(), "codDescarga", downloadCode);
        // The file download uses the effective connection level and resumes into the given file.
        currentRequest = new HttpRequest(1, getEffectiveConnection(), params);
        currentRequest.setRetries(0);
        currentRequest.setFile(file);
        currentRequest.setResume(true);
        return currentRequest;
    }

    public HttpRequest requestDownloadedGuide(String itemSs, User user) {
        return createRequest("downloadedGuide", itemSs, user);
    }

    public HttpRequest requestDownloadedPurchasesGuide(String itemSs, User user) {
        return createRequest("downloadedPurchasesGuide", itemSs, user);
    }

    /* Actualizaciones estado guía */
    public void cancel() {
        // Only the first cancel touches the database: a row that already has a download code is
        // kept and flagged, and a row without one is deleted.
        if (cancelState != -1) {
            setCancelState(-1);
            String query = hasDownloadCode() ? "UPDATE download SET canceled = 1 WHERE id = ?" : "DELETE FROM download WHERE id = ?";
            execSql(query, new Object[]{id});
        }
        // File, request and map cleanup run on every call, even when the download is already
        // canceled.
        if (guideFile != null && guideFile.exists()) {
            if (!guideFile.delete()) Log.e("JGGuideDownload", "unable to delete file " + guideFile);
            guideFile = null;
        }
        if (currentRequest != null) currentRequest.cancel();
        if (map != null) map.cancelDownload();
    }

    public void setProgress(float progress) {
        // The listener is called directly on the caller's thread, unlike setStatus, which posts to
        // the main thread.
        this.progress = progress;
        if (listener != null)
            listener.onProgressChanged(this);
    }

    public void setExtraProgress(float progress) {
        this.extraProgress = progress;
        if (listener != null)
            listener.onProgressChanged(this);
    }

    public void setPurchasesProgress(float progress) {
        this.purchasesProgress = progress;
        if (listener != null)
            listener.onProgressChanged(this);
    }

    public void setConnection(int connection) {
        // The database is written only when the value really changes, but the callback runs every
        // time.
        if (this.connection != connection) {
            this.connection = connection;
            execSql("UPDATE download SET connection = ? WHERE id = ?",
                    new Object[]{connection, this.id});
        }
        if (callback != null)
            callback.run();
    }

    public void setStatus(int status) {
        // Duplicate statuses are dropped; any status other than -1 passes on the first call,
        // because status starts at -1.
        if (this.status == status) return;
        this.status = status;
        //En el ui thread
        this.mainHandler.post(new StatusNotifier(this, status));
    }
    public void markDataDownloaded() {
        // A CompletionNotifier is posted only if progress had not yet reached 1, and this happens
        // before the flag and the row are updated.
        if (progress < 1) this.mainHandler.post(new CompletionNotifier(this));
        downloadedData = true;
        execSql("UPDATE download SET downloadedData = 1 WHERE id = ?", new Object[]{id});
        setCancelState(computeStatus());
    }

    public void markExtraDownloaded() {
        // Sets progress to 1 without calling the listener; the new stage is published through
        // setCancelState.
        this.extraProgress = 1;
        downloadedExtra = true;
        execSql("UPDATE download SET downloadedExtra = 1 WHERE id = ?", new Object[]{id});
        setCancelState(computeStatus());
    }

    public void markPurchasesDownloaded() {
        this.purchasesProgress = 1;
        downloadedPurchases = true;
        // Also clears the pendingPurchases copy written by applyServerInfo.
        execSql("UPDATE download SET downloadedPurchases = 1, pendingPurchases = '' WHERE id = ?", new Object[]{id});
        setCancelState(computeStatus());
    }

    public HttpRequest requestDownloadedExtraGuide(String itemSs, User user) {
        return createRequest("downloadedExtraGuide", itemSs, user);
    }

}
