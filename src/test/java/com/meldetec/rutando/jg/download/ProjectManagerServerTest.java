package com.meldetec.rutando.jg.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.meldetec.library.extensions.ParamMap;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.database.JGDatabaseManager;
import com.meldetec.rutando.intro.AppSettings;
import com.meldetec.rutando.jg.content2.RouteItem;
import com.meldetec.rutando.jg.download.guide.GuideDownload;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The download jobs, each run against the in-process content server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProjectManagerServerTest {
    private ServerFixture fixture;

    /** Records what the manager tells its observers. */
    static class Observer extends DownloadObserverAdapter {
        final List<Integer> redeemStates = new ArrayList<>();
        final List<Integer> failures = new ArrayList<>();
        final List<Integer> deleted = new ArrayList<>();
        int cancelled;

        @Override public void onError(ProjectManager m, int state, ParamMap params) { redeemStates.add(state); }
        @Override public void onTaskFinished(ProjectManager m, RouteItem task, int code) { failures.add(code); }
        @Override public void onTaskStarted(ProjectManager m, RouteItem item, GuideDownload req) { cancelled++; }
        @Override public void onStep(ProjectManager m, int guideId) { deleted.add(guideId); }
    }

    @Before
    public void setUp() throws Exception {
        fixture = new ServerFixture();
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    private int count(String sql) {
        JGDatabase db = JGDatabaseManager.getInstance().getDatabase(0);
        db.open();
        CursorReader c = db.query(sql);
        int n = c.moveToNext() ? c.getIntAt(0) : -1;
        c.close();
        db.closeConnection();
        return n;
    }

    @Test
    public void firstStartDownloadsCatalogueAndNews() throws Exception {
        ProjectManager manager = fixture.startApp();

        assertEquals(1, manager.getDataStore().getTimestamp());
        assertEquals(1000L, manager.getNewsData().getLastTimestamp());
        assertTrue(fixture.server.getCalls().containsAll(Arrays.asList("downloadData", "downloadNews", "downloadOkNews")));
    }

    @Test
    public void guestLoginKeepsTheLocalUserAndStoresTheSessionCode() throws Exception {
        ProjectManager manager = fixture.startApp();

        assertEquals(1, manager.settings.getUser().getId());
        assertTrue(manager.settings.getUser().getInstallCode() != null);
        assertEquals(1, count("SELECT count(*) FROM users WHERE idUser = 1 AND pass <> ''"));
    }

    @Test
    public void sessionCodeTheServerDoesNotKnowFallsBackToTheGuestLogin() throws Exception {
        fixture.updateAppDatabase("UPDATE users SET pass = 'stale' WHERE idUser = 1");

        ProjectManager manager = fixture.startApp();

        assertEquals(Arrays.asList("loginUser", "loginUser"), logins());
        assertTrue(manager.settings.getUser().getInstallCode() != null);
        assertEquals(0, count("SELECT count(*) FROM users WHERE pass = 'stale'"));
    }

    private List<String> logins() {
        List<String> calls = fixture.server.getCalls();
        calls.retainAll(Collections.singleton("loginUser"));
        return calls;
    }

    @Test
    public void freeGuideIsDownloadedWithItsMapTilesAndInstalled() throws Exception {
        ProjectManager manager = fixture.startApp();
        RouteItem guide = manager.getDataStore().getSenda(900);
        final List<Integer> progress = new ArrayList<>();
        guide.addListener(new com.meldetec.rutando.jg.content2.PoiListener() {
            @Override public void onRangeChanged(RouteItem r, int a, int b) { }
            @Override public void onItemAdded(RouteItem r, GuideDownload d, int i) { }
            @Override public void onItemUpdated(RouteItem r, GuideDownload d, int bytes, int total) { progress.add(bytes); }
            @Override public void onItemRemoved(RouteItem r, GuideDownload d, int i) { }
        });

        assertTrue(manager.enqueueDownload(guide));
        fixture.await(() -> count("SELECT count(*) FROM guias WHERE id_guia = 900") == 1);

        assertEquals(0, count("SELECT count(*) FROM download"));
        assertFalse(progress.isEmpty());
        long tiles = fixture.server.getCalls().stream().filter("tile"::equals).count();
        JGDatabase map = JGDatabaseManager.getInstance().createDatabase(8, "/map/datosCarto3.db");
        map.open();
        CursorReader c = map.query("SELECT count(*), min(retainCount) FROM tilesInfo");
        c.moveToNext();
        assertTrue(tiles > 0);
        assertEquals(tiles, c.getIntAt(0));
        assertEquals(1, c.getIntAt(1));
        c.close();
        map.closeConnection();
    }

    @Test
    public void paidGuideIsRefusedToAUserWithoutThePurchase() throws Exception {
        ProjectManager manager = fixture.startApp();
        Observer observer = new Observer();
        manager.addListener(observer);

        manager.enqueueDownload(manager.getDataStore().getSenda(901));
        fixture.await(() -> !observer.failures.isEmpty());

        assertEquals(21, (int) observer.failures.get(0));
        assertEquals(0, count("SELECT count(*) FROM guias"));
        assertFalse(fixture.server.getCalls().contains("downloadGuide"));
    }

    @Test
    public void queuedDownloadIsCancelled() throws Exception {
        ProjectManager manager = fixture.startApp();
        Observer observer = new Observer();
        manager.addListener(observer);
        RouteItem guide = manager.getDataStore().getSenda(900);

        manager.enqueueDownload(guide);
        manager.queueRequest(guide);
        fixture.await(() -> observer.cancelled == 1);
        fixture.await(() -> count("SELECT count(*) FROM download WHERE canceled = 0") == 0);

        assertEquals(0, count("SELECT count(*) FROM guias"));
    }

    @Test
    public void installedGuideIsDeleted() throws Exception {
        ProjectManager manager = fixture.startApp();
        Observer observer = new Observer();
        manager.addListener(observer);
        RouteItem guide = manager.getDataStore().getSenda(901);
        fixture.server.grantPurchase(1, "com.meldetec.guide901");
        manager.enqueueDownload(guide);
        fixture.await(() -> guide.getState() == 4);
        File base = new File(fixture.context.getExternalFilesDir(null), "guide/" + guide.getBase());
        assertTrue(base.exists());

        manager.retryRequest(guide);
        fixture.await(() -> observer.deleted.contains(901));

        assertEquals(0, count("SELECT count(*) FROM guias"));
        assertFalse(base.exists());
    }

    @Test
    public void favouriteIsAddedAndRemoved() throws Exception {
        ProjectManager manager = fixture.startApp();
        RouteItem guide = manager.getDataStore().getSenda(900);

        manager.addFavorite(guide);
        assertEquals(1, count("SELECT count(*) FROM favorites WHERE id_guia = 900 AND id_user = 1"));
        manager.removeFavorite(guide);
        assertEquals(0, count("SELECT count(*) FROM favorites"));
    }

    @Test
    public void redeemCodeIsRefusedUntilRegistered() throws Exception {
        ProjectManager manager = fixture.startApp();
        Observer observer = new Observer();
        manager.addListener(observer);

        manager.runQuery("GIFT-1");
        fixture.await(() -> observer.redeemStates.size() == 1);
        assertEquals(1, (int) observer.redeemStates.get(0));

        fixture.server.registerRedeemCode("GIFT-1", "com.meldetec.guide901");
        manager.runQuery("GIFT-1");
        fixture.await(() -> observer.redeemStates.size() == 2);
        assertEquals(0, (int) observer.redeemStates.get(1));
        assertTrue(manager.settings.getUser().getPurchases().isActive("com.meldetec.guide901"));
    }

    @Test
    public void newerCatalogueOnTheServerIsDownloadedAndApplied() throws Exception {
        ProjectManager manager = fixture.startApp();
        fixture.server.publishCatalogue(ServerFixture.read(new File("stubs/data/sample/catalogue.sql")).replace("('timestamp', '1')", "('timestamp', '2')"));

        // The app polls the server every AppSettings.timeoutMillis.
        fixture.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppSettings.timeoutMillis));
            return manager.getDataStore().getState() == 2;
        });
        assertTrue(manager.tryStartSync(true));
        fixture.await(() -> manager.currentState == 3);

        assertEquals(2, manager.getDataStore().getTimestamp());
    }
}
