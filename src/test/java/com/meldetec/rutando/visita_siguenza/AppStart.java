package com.meldetec.rutando.visita_siguenza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.JGDatabaseManager;
import com.meldetec.library.extensions.gallery.JGGalleryView;
import com.meldetec.rutando.intro.AppSettings;
import com.meldetec.rutando.intro.JGUtilManager.BitmapManager;
import com.meldetec.rutando.intro.JGUtilManager.LogManager;
import com.meldetec.rutando.jg.download.ProjectManager;
import com.meldetec.rutando.jg.resource.CachedResource;
import com.meldetec.stubs.server.ContentServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test helper: serves the sample content from the content server stand-in, then starts the real
 * MainApp (the application is created lazily, on the first getApplication) on a Wi-Fi network.
 */
class AppStart {
    final ContentServer server;
    final Context app;

    AppStart() throws Exception {
        resetManagers();
        // The server builds its content with SQLite, whose first use would ask for the application
        // (and so start MainApp before the server is up): set its global flags beforehand.
        Class.forName("android.database.sqlite.SQLiteCompatibilityWalFlags").getMethod("init", String.class)
                .invoke(null, (Object) null);
        server = new ContentServer(Files.createTempDirectory("server").toFile(), "invitado", "anonimo", 1);
        server.publishFolder(new File("stubs/data/sample"));
        server.start();
        app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric's MediaPlayer prepares only the sources it was told of: the intro audio (a 1 s tone).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.intro),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** A new start of the program (a new process) on the data it keeps: new managers, MainApp.onCreate again. */
    void restart() throws Exception {
        resetManagers();
        ((MainApp) app).onCreate();
    }

    private static void resetManagers() throws Exception {
        // Each test gets a new MainApp; the managers it sets up are per process.
        for (Class<?> type : new Class<?>[] {ProjectManager.class, JGDatabaseManager.class, JGTextManager.class,
                BitmapManager.class, LogManager.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // Resources cached by an earlier test name that test's files.
        CachedResource.invalidateCached(900);
        CachedResource.getCacheSize();
        Field prefs = AppSettings.class.getDeclaredField("preferences");
        prefs.setAccessible(true);
        prefs.set(null, null);
    }

    /** Launches the launcher activity and waits until the news are in and Enter shows. */
    SKIntroActivity launch() throws Exception {
        SKIntroActivity intro = Robolectric.buildActivity(SKIntroActivity.class).setup().get();
        JGGalleryView news = intro.findViewById(R.id.backgroundGallery);
        await(() -> intro.findViewById(R.id.viewEnter).isShown() && news.getAdapter() != null
                && news.getAdapter().getCount() > 0);
        return intro;
    }

    /** Launches the app and presses Enter on the intro; returns the main screen it opens. */
    SKMainActivity enter(SKIntroActivity intro) {
        intro.findViewById(R.id.viewEnter).performClick();
        SKMainActivity main = next(intro, SKMainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The texts shown in a view tree. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** Builds the activity the given one started last. */
    <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper until the condition holds. */
    void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; server saw " + server.getCalls());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    void stop() {
        server.stop();
    }
}
