package com.meldetec.rutando.jg.download;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.JGDatabaseManager;
import com.meldetec.library.extensions.plist.SettingsManager;
import com.meldetec.rutando.intro.AppSettings;
import com.meldetec.rutando.intro.JGUtilManager.BitmapManager;
import com.meldetec.rutando.intro.JGUtilManager.LogManager;
import com.meldetec.rutando.intro.JGUtilManager.MemoryManager;
import com.meldetec.stubs.server.ContentServer;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Test helper: serves the sample content (stubs/data/sample, with this package's small guides)
 * from the in-process ContentServer and
 * starts the app's download side in the order MainApp.onCreate uses, on a Wi-Fi network with
 * external storage mounted.
 */
class ServerFixture {
    final Context context = RuntimeEnvironment.getApplication();
    final ContentServer server;
    ProjectManager manager;

    ServerFixture() throws Exception {
        clearStatic(ProjectManager.class, "instance");
        clearStatic(JGDatabaseManager.class, "instance");
        clearStatic(AppSettings.class, "preferences");
        clearStatic(JGTextManager.class, "instance");
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new ContentServer(new File(context.getCacheDir(), "server"), "invitado", "anonimo", 1);
        server.publishFolder(new File("stubs/data/sample"));
        // Small guides in place of the sample's: 900 free with a five-tile map, 901 sold by pack901.
        server.publishGuide(900, sql("guide900.sql"));
        server.publishGuide(901, sql("guide901.sql"));
        server.start();
        File main = new File(context.getApplicationInfo().dataDir, "data/datosAplicacion.db");
        main.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(main, null);
        for (String statement : read(new File("stubs/data/datosAplicacion.sql")).split(";\\s*\n")) {
            if (!statement.trim().isEmpty()) db.execSQL(statement);
        }
        db.close();
    }

    /** Runs SQL on the app's database before the app starts. */
    void updateAppDatabase(String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(context.getApplicationInfo().dataDir,
                "data/datosAplicacion.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(sql);
        db.close();
    }

    /** MainApp.onCreate's steps for the download side; returns once the first sync is done. */
    ProjectManager startApp() throws Exception {
        MemoryManager.init();
        AppSettings.init(3, context);
        SettingsManager.loadFromAssets(context, "appData.plist");
        JGDatabaseManager.init(context);
        // A first start: no catalogue yet, even when the assets bundle one.
        JGDatabaseManager.getInstance().getDatabase(1).deleteDatabase();
        LogManager.init();
        BitmapManager.init(context);
        JGTextManager.init(context, com.meldetec.rutando.visita_siguenza.R.string.class);
        ProjectManager.init(1f);
        manager = ProjectManager.getInstance();
        manager.getRequestManager().start(context);
        manager.start();
        await(() -> manager.currentState == 3 && manager.loggedIn && manager.getStage() == 1
                && manager.getNewsData().getLastTimestamp() > 0);
        return manager;
    }

    void stop() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, moving its clock 100 ms a round so retries come due. */
    void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; server saw " + server.getCalls()
                    + (manager == null ? "" : "; state " + manager.currentState + ", stage " + manager.getStage()));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    static String read(File file) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static String sql(String name) throws IOException {
        try (InputStream in = ServerFixture.class.getResourceAsStream(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
