/*
 * Holds app-wide configuration in static fields and prepares local data at startup. init must run
 * before the other fields are read. It sizes images from screen density and free memory, opens the
 * preferences, and compares the stored data version with the one passed in. It then picks server
 * settings for that version and, when the version changed, deletes stale databases and temporary
 * files. Other classes read the public fields directly once init has run.
 */
package com.meldetec.rutando.intro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.meldetec.rutando.intro.JGUtilManager.MemoryManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AppSettings {
    //
    // Clase de constantes centralizada
    //
    public static int timeoutMillis = 300000;
    public static String serverName;
    public static boolean remoteEnabled;
    public static boolean offlineMode;
    public static boolean debugMode = false;
    public static boolean autoUpdate;
    // Si está activo se mantiene la versión almacenada en preferencias
    public static boolean useCacheA = true;
    public static boolean useCacheB = true;
    public static boolean subscriptionsDisabled = false;
    public static boolean keepOldGuides = false;
    public static Runnable cleanupTask = null;
    /**
     * Set by init and read by cleanupStaleData, one flag per database file or directory to clear.
     */
    private static boolean clearMainDb;
    private static boolean clearProjectsDb;
    private static boolean clearNewsDb;
    private static boolean clearUpdateDb;
    private static boolean clearLogDb;
    private static boolean clearDataDir;
    private static boolean copyMainDb = false;

    public static boolean sampleData = false;
    // Preferencias persistentes de la aplicación
    private static SharedPreferences preferences;
    // Tamaño máximo de imagen según densidad y memoria disponible
    public static int imageWidth;
    public static int imageHeight;
    // Versiones de Android con SDK 16 o inferior
    public static final boolean legacySdk = Build.VERSION.SDK_INT <= 16;

    /**
     * Returns null until init has run; init opens the preferences only once and later calls reuse
     * them.
     */
    public static SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Density below 1.7 gives 1024x1024. Otherwise, more than 110 MB, or density above 2.1 with
     * more than 80 MB, gives 2048x2048. More than 40 MB gives 2048x1024, and less gives 2048x512.
     * For example, density 2.0 with 90 MB misses both high tests and gets 2048x1024.
     */
    private static void computeImageSizes(float resolution, int memory) {
        if ((resolution < 1.7)) {
            imageWidth = 1024;
        } else {
            // Con suficiente memoria (en MB) se permite el tamaño máximo
            if ((memory > 110) || ((resolution > 2.1) && (memory > 80))) {
                imageWidth = imageHeight = 2048;
                return;
            } else {
                if (memory > 40) {
                    imageWidth = 2048;
                } else {
                    imageWidth = 2048;
                    imageHeight = 512;
                    return;
                }
            }
        }
        // Shared tail for the 1024x1024 and 2048x1024 cases; the branches that set their own
        // height return before it.
        imageHeight = 1024;
    }

    public static void init(int currentVersion, android.content.Context context) {
        // La resolución y memoria se comprueban en la inicialización de datos
        computeImageSizes(context.getResources().getDisplayMetrics().density, (int)(MemoryManager.getInstance().getAvailableMemory()/(1024*1024)));
        if (preferences == null)
            preferences =  context.getSharedPreferences("vSiguenza", Context.MODE_PRIVATE);
        // Persistencia de versión para migración de datos
        int iDataVersion = preferences.getInt("version", currentVersion);
        // While useCacheA is set, the stored version replaces the argument, so the two always
        // match, run is false, nothing is cleared and the switch uses the stored version. On a
        // first launch the stored value defaults to the argument.
        if (AppSettings.useCacheA) {
            currentVersion = iDataVersion;
        }
        // run is true only when useCacheA is off and the stored version differs from the argument;
        // then the checkServerData preference is dropped.
        final Boolean run = (iDataVersion != currentVersion);
        if (run) {
            preferences.edit().remove("checkServerData").apply();
        }
        // Written back on every call, so the next launch compares against this value.
        preferences.edit().putInt("version", currentVersion).apply();
        // Con cambio de versión se eliminan los datos almacenados
        clearMainDb = run;
        clearProjectsDb = run;
        clearUpdateDb = run;
        clearLogDb = run;
        AppSettings.clearDataDir = run;
        // init forces the news database and main database copy flags off on every call, so neither
        // step runs from here.
        clearNewsDb = false;
        autoUpdate = true;
        sampleData = false;
        copyMainDb = false;
        //
        switch (currentVersion) {
            // Only version 0 installs a cleanupTask and shortens the timeout. A version not listed
            // keeps whatever server values the fields already hold.
            case 0:
                remoteEnabled = false;
                timeoutMillis = 10000;
                serverName = "server_debug";
                offlineMode = false;
                cleanupTask = new CacheCleanupTask();
                break;
            case 1:
                serverName       = "server_calidad";
                remoteEnabled = true;
                offlineMode     = false;
                break;
            case 3:
                serverName       = "server";
                remoteEnabled = true;
                offlineMode     = false;
                break;
            case 4:
                autoUpdate = false;
                serverName       = "server_debug";
                remoteEnabled = true;
                offlineMode     = false;
                break;
        }
        // Integridad de datos
        cleanupStaleData(context);
    }

    /**
     * The copy comes first, so it takes the main database before a deletion can remove it; the
     * temporary file sweep runs last.
     */
    private static void cleanupStaleData(Context context) {
        if (copyMainDb) {
            copyDataFile("/data/datosAplicacion.db", context);
        }
        // Limpieza de bases de datos
        if (clearMainDb) {
            deleteDatabase("/data/datosAplicacion.db", context);
        }
        if (clearProjectsDb) {
            deleteDatabase("/data/datosProyectos.db", context);
        }
        if (clearUpdateDb) {
            deleteDatabase("/data/updateDatosProyectos.db", context);
        }
        if (clearNewsDb) {
            deleteDatabase("/data/datosActualidad.db", context);
        }
        if (clearLogDb) {
            deleteDatabase("/data/datosLog.db", context);
        }
        if (clearDataDir) {
            clearDirectory("/data", context);
        }
    }

    /**
     * On SDK 16 and lower, reassigning the view's own layout parameters makes it request a new
     * layout; on newer versions the call does nothing.
     */
    public static void relayout(View view) {
        if (AppSettings.legacySdk) {
            view.setLayoutParams(view.getLayoutParams());
        }
    }

    /** Borra todos los archivos del directorio especificado */
    private static void deleteDirectory(File path) {
        // Only direct entries are deleted; a non-empty subdirectory fails to delete and is just
        // logged, and the directory itself stays.
        if (path.isDirectory()) {
            String[] listTemp = path.list();
            File temp;
            for (String s : listTemp) {
                temp = new File(path, s);
                if (!temp.delete())
                    Log.w("vSiguenza", "Can't delete file " + s);
            }
        }
    }

    /** Copia un archivo de datos al almacenamiento externo de la aplicación.*/
    private static void copyDataFile(String fileName, Context context) {
        // The source is under the app's private data directory; the target keeps the same relative
        // path under the external files directory.
        final File existsPath = new File(context.getApplicationInfo().dataDir);
        final File existsDb = new File(existsPath, fileName);
        final File newDB =  new File(context.getExternalFilesDir(null), fileName);
        try {
            FileInputStream src = new FileInputStream(existsDb);
            FileOutputStream dst = new FileOutputStream(newDB);

            // Transferir bytes from entrada src a salida dst
            src.getChannel().transferTo(0, src.getChannel().size(), dst.getChannel());

            src.close();
            dst.close();
        } catch (IOException ex) {
            // An I/O failure is only printed, so init carries on without the copy.
            ex.printStackTrace();
        }
    }

    /** Borrado de temporales */
    private static void clearDirectory(String fileName, Context context) {
        final File dataPath = new File(context.getApplicationInfo().dataDir);
        File currentPath = new File(dataPath, fileName);
        // Only names ending in .tmp, in any letter case, are removed; other files and the
        // directory stay.
        if (currentPath.isDirectory()) {
            String[] listTemp = currentPath.list(new TmpFileFilter());
            File temp;
            for (String s : listTemp) {
                temp = new File(currentPath, s);
                if (!temp.delete())
                    Log.w("vSiguenza", "Can't delete file " + s);
            }
        }
    }

    /** Borrado de la base de datos y de su directorio de recursos asociado */
    private static void deleteDatabase(String fileName, Context context) {
        final File dataPath = new File(context.getApplicationInfo().dataDir);
        // Eliminación directa
        File tempDb = new File(dataPath, fileName);
        // A missing file is not an error; only a failed delete of an existing file is logged.
        if (tempDb.exists() && !tempDb.delete()) {
            Log.e("vSiguenza", "Can´t delete file " + fileName);
        }
        // El directorio de recursos se llama como el archivo sin extensión más "_res"
        final int iExt = fileName.lastIndexOf(".");
        String folderName = fileName;
        // Names without a dot, or with only a leading one, stay whole. For example,
        // /data/datosProyectos.db gives /data/datosProyectos_res.
        if (iExt > 0) {
            folderName = folderName.substring(0, iExt);
        }
        folderName += "_res";
        // Eliminación de directorio relacionado
        File dbResources = new File(dataPath, folderName);
        if (dbResources.exists()) {
            AppSettings.deleteDirectory(dbResources);
        }
    }
}
