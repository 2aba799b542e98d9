/*
 * Drives the whole app under Robolectric from its start, one user job per test, through the
 * AppStart helper: launch and enter the main activity, follow started activities with next, poll
 * with await, and restart or stop it. Tests act with clicks, hand-built touch events, web view
 * callbacks and sensor events, then check shown views and texts, started intents, and guide states
 * in ProjectManager's data store. Installing guide 900 goes through start.server, whose calls and
 * purchases the tests read or set. Every MediaPlayer the app makes is collected, and installed
 * audio is registered with its length, so the audio test can find a player that really plays.
 */
package com.meldetec.rutando.visita_siguenza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.meldetec.library.extensions.augmented.ArTestSupport;
import com.meldetec.library.extensions.augmented.JGARView;
import com.meldetec.library.extensions.map.JGMapView;
import com.meldetec.library.extensions.sensors.LocationService;
import com.meldetec.rutando.intro.JGView_00.PoiMinicardView;
import com.meldetec.rutando.intro.JGView_04.GuideFragment;
import com.meldetec.rutando.jg.content2.MapGuide;
import com.meldetec.rutando.jg.content2.Poi;
import com.meldetec.rutando.jg.content2.RouteItem;
import com.meldetec.stubs.ShadowRenderingGLSurfaceView;
import com.meldetec.rutando.jg.download.ProjectManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/** The user's jobs, each from the program's start. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = ShadowRenderingGLSurfaceView.class)
public class AppJobsTest {
    /**
     * Made anew for each test and stopped after it, so no app state carries into the next test.
     */
    private AppStart start;
    /**
     * Filled by the media player create listener from setUp onward; tests may clear it to count
     * only later players.
     */
    private List<MediaPlayer> players;

    @Before
    public void setUp() throws Exception {
        start = new AppStart();
        players = watchPlayers();
    }

    /**
     * MediaPlayer under Robolectric prepares only registered sources (see installFreeGuide): a
     * descriptor the app hands over is named by the file it has open. Returns the players the app
     * makes from now on.
     */
    private static List<MediaPlayer> watchPlayers() throws Exception {
        // The descriptor's private int is read by reflection, because the transform has only the
        // FileDescriptor object to go on.
        Field fd = FileDescriptor.class.getDeclaredField("fd");
        fd.setAccessible(true);
        DataSource.setFileDescriptorTransform((descriptor, offset) -> {
            try {
                // On Linux /proc/self/fd/N is a link to the open file, so the descriptor maps to
                // the same path installFreeGuide registers as a media source.
                return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + fd.getInt(descriptor))).toString();
            } catch (Exception e) {
                // If the link cannot be read, a unique but unregistered name is used, so such a
                // source cannot be prepared.
                return descriptor + "@" + offset;
            }
        });
        List<MediaPlayer> players = new ArrayList<>();
        // Each player is added when created, so the list is empty at return and grows while the
        // app runs.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return players;
    }

    @After
    public void tearDown() {
        start.stop();
    }

    @Test
    public void helpFromTheGuideListPagesThroughItsImages() throws Exception {
        SKMainActivity main = start.enter(start.launch());

        main.findViewById(R.id.btnHelp).performClick();
        SKHelpActivity help = start.next(main, SKHelpActivity.class);

        ViewGroup indicators = help.findViewById(R.id.helpIndicator);
        assertEquals(help.getResources().getStringArray(R.array.help_items).length, indicators.getChildCount());
        // The second indicator starts out selected, and selecting another clears it.
        assertTrue(indicators.getChildAt(1).isSelected());
        indicators.getChildAt(3).performClick();
        assertTrue(indicators.getChildAt(3).isSelected());
        assertFalse(indicators.getChildAt(1).isSelected());

        // Two swipes from the first page show the second and third pages' images.
        indicators.getChildAt(0).performClick();
        ImageSwitcher pages = help.findViewById(R.id.imageSwitcher);
        String[] names = help.getResources().getStringArray(R.array.help_items);
        for (int page = 1; page <= 2; page++) {
            swipeLeft(help);
            Bitmap shown = ((BitmapDrawable) ((ImageView) pages.getCurrentView()).getDrawable()).getBitmap();
            // Each swipe must show the drawable named by the next help_items entry, compared by
            // the resource id the bitmap was made from.
            assertEquals(help.getResources().getIdentifier(names[page], "drawable", help.getPackageName()),
                    shadowOf(shown).getCreatedFromResId());
        }
    }

    /** A quick swipe to the left across the middle of the screen. */
    private static void swipeLeft(Activity activity) {
        long t = SystemClock.uptimeMillis();
        // Four points 80 px apart give a DOWN at 300, MOVEs at 220 and 140 and an UP at 60, all at
        // y 200: 240 px leftward in 60 ms.
        float[] xs = {300, 220, 140, 60};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Events are 20 ms apart from the same down time, so the gesture reads as a fast
            // fling.
            MotionEvent e = MotionEvent.obtain(t, t + 20 * i, action, xs[i], 200, 0);
            activity.dispatchTouchEvent(e);
            e.recycle();
        }
        // The second of idling lets the page switch and its animation finish before the caller
        // checks the view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps the free guide's card in the guide list and waits until it is installed; true if its progress showed. */
    private boolean installFreeGuide(SKMainActivity main) throws Exception {
        RecyclerView guides = main.findViewById(R.id.guideList);
        // The card in the first list row is taken to be guide 900's; its state is what the wait
        // watches.
        RouteItem guide = ProjectManager.getInstance().getDataStore().getSenda(900);
        guides.getChildAt(0).performClick();
        boolean[] progress = {false};
        start.await(() -> {
            // Progress is sampled on every poll and kept once seen, since it may show only while
            // downloading.
            progress[0] |= guides.getChildAt(0).findViewById(R.id.progressView).isShown();
            // State 4 is the installed state this helper waits for.
            return guide.getState() == 4;
        });
        shadowOf(Looper.getMainLooper()).idle();
        // The installed audio (WAV tones) is registered as media sources, with its length.
        for (File folder : new File(start.app.getExternalFilesDir(null), "guide").listFiles(File::isDirectory)) {
            // Only files whose names are all digits are taken as audio.
            for (File file : folder.listFiles((dir, name) -> name.matches("\\d+"))) {
                AudioFileFormat wav = AudioSystem.getAudioFileFormat(file);
                // Length in ms is 1000 * frames / frame rate: a tone of 66150 frames at 44100 Hz
                // gives 1500 ms.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getCanonicalPath()),
                        new ShadowMediaPlayer.MediaInfo((int) (1000 * wav.getFrameLength() / wav.getFormat().getFrameRate()), 0));
            }
        }
        return progress[0];
    }

    @Test
    public void freeGuideFromTheListIsDownloadedWithProgressAndInstalled() throws Exception {
        SKMainActivity main = start.enter(start.launch());

        assertTrue(installFreeGuide(main));
        // The install must have gone through the server's guide download call.
        assertTrue(start.server.getCalls().contains("downloadGuide"));
    }

    /** Installs the free guide and opens it from its card; returns its map page. */
    private GuideFragment openMap(SKMainActivity main) throws Exception {
        installFreeGuide(main);
        ((RecyclerView) main.findViewById(R.id.guideList)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The map page is found by its fragment tag after a second of idling for the transaction.
        return (GuideFragment) main.getFragmentManager().findFragmentByTag("GuideFragment");
    }

    @Test
    public void installedGuideOpensItsMapWithThePois() throws Exception {
        SKMainActivity main = start.enter(start.launch());
        GuideFragment map = openMap(main);

        assertTrue(map.getView().findViewById(R.id.mapView).isShown());
        MapGuide guide = main.guideFor(900);
        // POIs load after the map shows, so the test waits for the first one before counting.
        start.await(() -> guide.getPoi("p1") != null);
        // The sample guide has four POIs; null is passed as the filter argument.
        assertEquals(4, guide.getPois(null).size());
        main.releaseGuideItem(guide);
    }

    @Test
    public void poiListFromTheMapListsAndSearchesThePois() throws Exception {
        SKMainActivity main = start.enter(start.launch());
        GuideFragment map = openMap(main);
        // The list button appears only once the map is ready, so the test waits for it.
        start.await(() -> map.getView().findViewById(R.id.btnShowPOIList).isShown());

        map.getView().findViewById(R.id.btnShowPOIList).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View list = main.getFragmentManager().findFragmentByTag("POIListFragment").getView();
        assertTrue(AppStart.texts(list.findViewById(R.id.listView)).containsAll(Arrays.asList("Catedral", "Castillo")));
        ((SearchView) list.findViewById(R.id.searchView)).setQuery("castillo", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<String> found = AppStart.texts(list.findViewById(R.id.listView));
        assertTrue(found.contains("Castillo"));
        assertFalse(found.contains("Catedral"));

        // The map's filter button lists the searchable POIs, numbered.
        main.onBackPressed();
        // Back pops the POI list and returns to the map page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        map.getView().findViewById(R.id.btnFilterPOI).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View filtered = main.getFragmentManager().findFragmentByTag("FilteredPOIListFragment").getView();
        // Entries of the filtered list include their numbers as well as names.
        assertTrue(AppStart.texts(filtered.findViewById(R.id.listView)).containsAll(Arrays.asList("1", "2", "Catedral")));
    }

    /** Opens the map card of the free guide (the Catedral's card) from its map page. */
    private View openCard(SKMainActivity main) throws Exception {
        return openCard(main, openMap(main));
    }

    private View openCard(SKMainActivity main, GuideFragment map) throws Exception {
        // The card button shows only once the map has a POI for it, so the test waits before
        // clicking.
        start.await(() -> map.getView().findViewById(R.id.mapCardView).isShown());
        map.getView().findViewById(R.id.mapCardView).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return main.getFragmentManager().findFragmentByTag("Card2Fragment").getView();
    }

    @Test
    public void cardOpensFromTheMapWithItsImages() throws Exception {
        SKMainActivity main = start.enter(start.launch());
        View card = openCard(main);

        assertTrue(AppStart.texts(card).containsAll(Arrays.asList("Catedral de Santa María", "Fachada", "Archivo", "1/3")));

        // A page's image link opens the gallery with the named images the card has, if any.
        WebView page = card.findViewById(R.id.infoContent);
        // A link naming no image the card has is still handled, returning true, but starts
        // nothing.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "showimage://nada"));
        assertNull(shadowOf(main).getNextStartedActivity());
        // With img2 named, the gallery opens holding only that image, Claustro.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "showimage://nada,img2"));
        SKGalleryActivity gallery = start.next(main, SKGalleryActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One indicator means the gallery holds the single named image, not the card's three.
        assertEquals(1, ((ViewGroup) gallery.findViewById(R.id.imageIndicator)).getChildCount());
        assertTrue(AppStart.texts(gallery.getWindow().getDecorView()).contains("Claustro"));
    }

    @Test
    public void galleryOpensFromTheCardImage() throws Exception {
        SKMainActivity main = start.enter(start.launch());
        View card = openCard(main);

        ((ViewGroup) card.findViewById(R.id.cardImageGallery)).getChildAt(0).performClick();
        SKGalleryActivity gallery = start.next(main, SKGalleryActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Three indicators, one per card image, with the first one shown.
        assertEquals(3, ((ViewGroup) gallery.findViewById(R.id.imageIndicator)).getChildCount());
        assertTrue(AppStart.texts(gallery.getWindow().getDecorView()).contains("Fachada"));

        // Two swipes show the second and third images.
        ViewSwitcher images = gallery.findViewById(R.id.imageSwitcher);
        swipeLeft(gallery);
        assertTrue(AppStart.texts(images.getCurrentView()).contains("Claustro"));
        // Each swipe moves to the next image, so the second gives Torre.
        swipeLeft(gallery);
        assertTrue(AppStart.texts(images.getCurrentView()).contains("Torre"));
    }

    /** The pages of a card as a device loads them: each web view reports its page finished. */
    private static void finishPages(View card) {
        for (int id : new int[] {R.id.headerContent, R.id.infoContent}) {
            WebView page = card.findViewById(id);
            // Robolectric does not load pages, so the finish callback is fired by hand to run the
            // code that waits for it.
            shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
        }
    }

    @Test
    public void cardFontButtonsChangeTheFontSizeAndKeepItForTheNextCard() throws Exception {
        SKMainActivity main = start.enter(start.launch());
        View card = openCard(main);
        finishPages(card);

        View bigger = card.findViewById(R.id.btnSize_2);
        bigger.performClick();
        // The larger size button sends 130 to the page's script.
        assertEquals("javascript:changeFontSize(130)", shadowOf((WebView) card.findViewById(R.id.infoContent)).getLastLoadedUrl());
        assertTrue(bigger.isSelected());

        // The map's card again: the next card's pages get the kept size when they finish.
        GuideFragment map = (GuideFragment) main.getFragmentManager().findFragmentByTag("GuideFragment");
        map.getView().findViewById(R.id.mapCardView).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The second card gets the tag with a _2 suffix, so this is a new fragment, not the first
        // card.
        View next = main.getFragmentManager().findFragmentByTag("Card2Fragment_2").getView();
        // The new card shows the kept size as selected before its pages finish.
        assertTrue(next != card && next.findViewById(R.id.btnSize_2).isSelected());
        finishPages(next);
        // When the next card's pages finish, the kept size 130 is handed to their script.
        assertEquals("javascript:calculateMenu(130)", shadowOf((WebView) next.findViewById(R.id.infoContent)).getLastLoadedUrl());
    }

    @Test
    public void guideAudioPlaysOnAMapTapAndOnTheCard() throws Exception {
        SKMainActivity main = start.enter(start.launch());
        GuideFragment map = openMap(main);
        MapGuide guide = main.guideFor(900);
        start.await(() -> guide.getPoi("p1") != null);

        // With the map's audio on (as it starts), a tap on the Catedral's marker plays its name.
        assertTrue(map.getView().findViewById(R.id.btnAudio).isSelected());
        // Players made during the intro are dropped, so the count below is only of ones the tap
        // makes.
        players.clear(); // the intro's
        tapMarker(map, guide.getPoi("p1"));
        // A single new player proves the tap made and started exactly one.
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        main.releaseGuideItem(guide);

        // The card's audio is on too: it plays through once (a 1.5 s tone); play and pause it again.
        View card = openCard(main, map);
        TextView label = card.findViewById(R.id.audioProgressName);
        // A 1.5 s tone shows its length as 0:01, and nothing has played yet.
        assertEquals("0:00 / 0:01", label.getText().toString());
        // Two seconds let the card's tone play through once and stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The card's player is the last one made.
        MediaPlayer cardPlayer = players.get(players.size() - 1);
        View playPause = card.findViewById(R.id.btnPlayPause);
        assertFalse(cardPlayer.isPlaying());
        playPause.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        // After 1.2 s the tone is past its first second, so both sides of the label read 0:01.
        assertTrue(cardPlayer.isPlaying() && playPause.isSelected());
        assertEquals("0:01 / 0:01", label.getText().toString());
        playPause.performClick();
        assertFalse(cardPlayer.isPlaying() || playPause.isSelected());
    }

    /** Taps the marker of a POI on the map page. */
    private static void tapMarker(GuideFragment map, Poi poi) {
        JGMapView view = map.getView().findViewById(R.id.mapView);
        // The POI's map position is turned into screen pixels with the view's centre and the
        // display density.
        tap(view, view.getDrawableArea().toScreenScaled(poi.getPosition(), view.getWidth() * 0.5f, view.getHeight() * 0.5f,
                view.getResources().getDisplayMetrics().density));
    }

    private static void tap(View view, PointF at) {
        long t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, at.x, at.y, t);
        // The up follows 50 ms after the down at the same point, so it counts as a tap, not a
        // drag.
        touch(view, MotionEvent.ACTION_UP, at.x, at.y, t + 50);
        // A single tap is confirmed once the double-tap time (300 ms) has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void videoButtonOpensTheVideoUrl() throws Exception {
        SKMainActivity main = start.enter(start.launch());
        View card = openCard(main);

        card.findViewById(R.id.videoBtnView).performClick();
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        // The video button hands the card's video URL to an outside viewer by a VIEW intent.
        assertEquals("http://localhost:8765/rutando/videos/catedral.mp4", video.getDataString());
    }

    @Test
    public void panoCardOpensFromTheMapTurnsAndShowsATappedMarkersMinicard() throws Exception {
        SKMainActivity main = start.enter(start.launch());
        Field service = LocationService.class.getDeclaredField("instance");
        service.setAccessible(true);
        // The instance is cleared before the sensor is added and the map opened, so the service
        // made later finds the rotation sensor.
        service.set(null, null);    // made anew with this activity's sensors
        SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        GuideFragment map = openMap(main);
        MapGuide guide = main.guideFor(900);
        // The test waits until p4 is loaded before tapping its marker.
        start.await(() -> guide.getPoi("p4") != null);

        // The Crucero's marker, then its minicard, opens its pano card.
        tapMarker(map, guide.getPoi("p4"));
        View minicard = map.getView().findViewById(R.id.minicardView);
        assertTrue(minicard.isShown());
        minicard.performClick();
        start.await(() -> main.getFragmentManager().findFragmentByTag("PanoFragment") != null);
        View page = main.getFragmentManager().findFragmentByTag("PanoFragment").getView();
        JGARView view = page.findViewById(R.id.arView);
        // The loading frame going away marks the panorama as ready for input.
        start.await(() -> page.findViewById(R.id.loadingFrame).getVisibility() == View.GONE);
        assertFalse(page.findViewById(R.id.minicardView).isShown());
        // The pano page opens with no minicard and no list showing.
        assertFalse(page.findViewById(R.id.listViewFrame).isShown());

        // Rotation-vector readings of an upright device turning about the vertical: the first
        // ones settle the sensor and the view, the next ones turn it.
        float yaw = view.getHorizontalOrientation();
        // Three zero turns settle the sensor and view; the next three turn the device by 0.3, 0.6
        // and 0.9 radians.
        for (float turn : new float[] {0, 0, 0, 0.3f, 0.6f, 0.9f}) {
            // c and s are cos and sin of half the turn times √0.5, so 2c² + 2s² = 1 and each
            // reading is a unit quaternion; at turn 0 it is {0.707, 0, 0, 0.707}.
            float c = (float) (Math.cos(turn / 2) * Math.sqrt(0.5)), s = (float) (Math.sin(turn / 2) * Math.sqrt(0.5));
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[] {c, s, s, c}).build());
            // Readings are 100 ms apart, then 600 ms more let the view catch up before it is
            // compared.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The view's heading must have moved more than 0.1 from where it started.
        assertNotEquals(yaw, view.getHorizontalOrientation(), 0.1f);

        Poi castle = guide.getPoi("p2");
        // The castle's marker is tapped at the screen point the AR view draws it at.
        tap(view, ArTestSupport.faceMarker(view, castle));
        PoiMinicardView card = page.findViewById(R.id.minicardView);
        assertTrue(card.isShown());
        assertEquals("p2", card.getPoi().getId());
        main.releaseGuideItem(guide);
    }

    @Test
    public void paidGuideShowsToBuyAndDownloadsAfterAPurchase() throws Exception {
        SKMainActivity main = start.enter(start.launch());
        RouteItem paid = ProjectManager.getInstance().getDataStore().getSenda(901);
        // The paid guide must reach state 2 before its row is tapped.
        start.await(() -> paid.getState() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) main.findViewById(R.id.guideList)).getChildAt(1).performClick();
        // Without a purchase, tapping the paid guide only shows a coming-soon toast.
        assertEquals("«Castillo» estará disponible próximamente.", ShadowToast.getTextOfLatestToast());

        // The purchase is granted on the server, and the app is restarted so it reads the purchase
        // on launch.
        start.server.grantPurchase(1, "com.meldetec.guide901");
        main.finish();
        start.restart();
        SKMainActivity next = start.enter(start.launch());
        RouteItem bought = ProjectManager.getInstance().getDataStore().getSenda(901);
        // After the purchase the guide waits in state 3, and a tap takes it to 4, the state
        // installFreeGuide waits for.
        start.await(() -> bought.getState() == 3);
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) next.findViewById(R.id.guideList)).getChildAt(1).performClick();
        start.await(() -> bought.getState() == 4);
    }

    @Test
    public void backOnTheMainScreenPopsTheMapToTheGuideList() throws Exception {
        SKMainActivity main = start.enter(start.launch());
        openMap(main);

        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Back pops the map without finishing the activity, leaving the guide list in view.
        assertFalse(main.isFinishing());
        assertNull(main.getFragmentManager().findFragmentByTag("GuideFragment"));
        assertTrue(main.findViewById(R.id.guideList).isShown());
    }

    @Test
    public void homePageShowsTheCatalogueLinksAndOneOpens() throws Exception {
        SKMainActivity main = start.enter(start.launch());
        ViewGroup gallery = main.findViewById(R.id.linksGallery);
        RecyclerView guides = main.findViewById(R.id.guideList);
        // Links come in after launch, so the test waits for the Web link to show.
        start.await(() -> AppStart.texts(gallery).contains("Web"));
        // The help row is last in the list, so the list is scrolled to bind it.
        guides.scrollToPosition(guides.getAdapter().getItemCount() - 1);
        start.await(() -> AppStart.texts(guides).contains("Ayuda"));

        clickChildShowing(gallery, "Web");
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // Each link opens its URL by a VIEW intent.
        assertEquals("http://localhost/web", opened.getDataString());
        // The help link row opens its page too.
        clickChildShowing(guides, "Ayuda");
        assertEquals("http://localhost/ayuda", shadowOf(main).getNextStartedActivity().getDataString());
    }

    /** Clicks each child of the parent that shows the text. */
    private static void clickChildShowing(ViewGroup parent, String text) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            // Every matching child is clicked, not only the first.
            if (AppStart.texts(parent.getChildAt(i)).contains(text)) parent.getChildAt(i).performClick();
        }
    }

    /** Dispatches a touch event to the view at (x, y), at the given time. */
    private static void touch(View view, int action, float x, float y, long time) {
        // The down time is fixed at 0, and the event time comes from the caller, so a series of
        // calls forms one gesture.
        MotionEvent event = MotionEvent.obtain(0, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void swipeOnAnInstalledGuideRevealsTheDeleteButtonThatDeletesIt() throws Exception {
        SKMainActivity main = start.enter(start.launch());
        installFreeGuide(main);
        View card = ((RecyclerView) main.findViewById(R.id.guideList)).getChildAt(0);
        // The drag starts 10 px in from the card's right edge.
        float right = card.getWidth() - 10;

        touch(card, MotionEvent.ACTION_DOWN, right, card.getHeight() / 2f, 0);
        // Ten moves of 30 px, 20 ms apart, drag 300 px left over 200 ms; the UP lands at the same
        // 300 px.
        for (int step = 1; step <= 10; step++) touch(card, MotionEvent.ACTION_MOVE, right - 30 * step, card.getHeight() / 2f, 20 * step);
        touch(card, MotionEvent.ACTION_UP, right - 300, card.getHeight() / 2f, 220);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View delete = card.findViewById(R.id.btnDelete);
        assertTrue(delete.isShown());
        // The revealed button must lie fully inside its parent.
        assertTrue(delete.getX() >= 0 && delete.getX() + delete.getWidth() <= ((View) delete.getParent()).getWidth());
        // The delete button is tapped at its centre with a new down and up later than the swipe.
        touch(card, MotionEvent.ACTION_DOWN, delete.getX() + delete.getWidth() / 2f, card.getHeight() / 2f, 300);
        touch(card, MotionEvent.ACTION_UP, delete.getX() + delete.getWidth() / 2f, card.getHeight() / 2f, 350);
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting asks for confirmation; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RouteItem guide = ProjectManager.getInstance().getDataStore().getSenda(900);
        // Once deleted, the guide leaves state 4.
        start.await(() -> guide.getState() != 4);
    }

    @Test
    public void startViewButtonBringsTheMapBackToTheGuideStart() throws Exception {
        SKMainActivity main = start.enter(start.launch());
        View page = openMap(main).getView();
        JGMapView map = page.findViewById(R.id.mapView);
        MapGuide guide = main.guideFor(900);
        for (int i = 0; i < 3; i++) {
            // Each zoom-out is given 3 s to finish its animation before the next.
            page.findViewById(R.id.btnZoomOut).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }

        page.findViewById(R.id.btnZoomInit).performClick();
        // The start-view button animates back, so it gets the same 3 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The sample's area is lower than the view at the start zoom: the view is fitted into it,
        // on the start's meridian.
        assertEquals(guide.getOrigin().x, map.getDrawableArea().getCenter().x, 1);
    }

    @Test
    public void mapCardButtonShowsItsWordAndOpensTheCard() throws Exception {
        SKMainActivity main = start.enter(start.launch());
        View page = openMap(main).getView();
        start.await(() -> page.findViewById(R.id.mapCardView).isShown());

        // The bottom bar shows the card button's word.
        assertTrue(AppStart.texts(page.findViewById(R.id.bottomBar)).contains("Ficha"));
        page.findViewById(R.id.mapCardView).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The card opens and is visible.
        assertTrue(main.getFragmentManager().findFragmentByTag("Card2Fragment").isVisible());
    }
}
