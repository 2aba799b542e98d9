package com.meldetec.rutando.visita_siguenza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import com.meldetec.library.extensions.map.JGMapView;
import com.meldetec.rutando.intro.JGView_04.GuideFragment;
import com.meldetec.rutando.jg.content2.MapGuide;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The user's jobs, each from the program's start. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = ShadowRenderingGLSurfaceView.class)
public class AppJobsTest {
    private AppStart start;

    @Before
    public void setUp() throws Exception {
        start = new AppStart();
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
        assertTrue(indicators.getChildAt(1).isSelected());
        indicators.getChildAt(3).performClick();
        assertTrue(indicators.getChildAt(3).isSelected());
        assertFalse(indicators.getChildAt(1).isSelected());
    }

    /** Taps the free guide's card in the guide list and waits until it is installed; true if its progress showed. */
    private boolean installFreeGuide(SKMainActivity main) throws Exception {
        RecyclerView guides = main.findViewById(R.id.guideList);
        RouteItem guide = ProjectManager.getInstance().getDataStore().getSenda(900);
        guides.getChildAt(0).performClick();
        boolean[] progress = {false};
        start.await(() -> {
            progress[0] |= guides.getChildAt(0).findViewById(R.id.progressView).isShown();
            return guide.getState() == 4;
        });
        shadowOf(Looper.getMainLooper()).idle();
        return progress[0];
    }

    @Test
    public void freeGuideFromTheListIsDownloadedWithProgressAndInstalled() throws Exception {
        SKMainActivity main = start.enter(start.launch());

        assertTrue(installFreeGuide(main));
        assertTrue(start.server.getCalls().contains("downloadGuide"));
    }

    /** Installs the free guide and opens it from its card; returns its map page. */
    private GuideFragment openMap(SKMainActivity main) throws Exception {
        installFreeGuide(main);
        ((RecyclerView) main.findViewById(R.id.guideList)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return (GuideFragment) main.getFragmentManager().findFragmentByTag("GuideFragment");
    }

    @Test
    public void installedGuideOpensItsMapWithThePois() throws Exception {
        SKMainActivity main = start.enter(start.launch());
        GuideFragment map = openMap(main);

        assertTrue(map.getView().findViewById(R.id.mapView).isShown());
        MapGuide guide = main.guideFor(900);
        start.await(() -> guide.getPoi("p1") != null);
        assertEquals(3, guide.getPois(null).size());
        main.releaseGuideItem(guide);
    }

    @Test
    public void poiListFromTheMapListsAndSearchesThePois() throws Exception {
        SKMainActivity main = start.enter(start.launch());
        GuideFragment map = openMap(main);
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
    }

    /** Opens the map card of the free guide (the Catedral's card) from its map page. */
    private View openCard(SKMainActivity main) throws Exception {
        GuideFragment map = openMap(main);
        start.await(() -> map.getView().findViewById(R.id.mapCardView).isShown());
        map.getView().findViewById(R.id.mapCardView).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return main.getFragmentManager().findFragmentByTag("Card2Fragment").getView();
    }

    @Test
    public void cardOpensFromTheMapWithItsImages() throws Exception {
        View card = openCard(start.enter(start.launch()));

        assertTrue(AppStart.texts(card).containsAll(Arrays.asList("Catedral de Santa María", "Fachada", "1/1")));
    }

    @Test
    public void galleryOpensFromTheCardImage() throws Exception {
        SKMainActivity main = start.enter(start.launch());
        View card = openCard(main);

        ((ViewGroup) card.findViewById(R.id.cardImageGallery)).getChildAt(0).performClick();
        SKGalleryActivity gallery = start.next(main, SKGalleryActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, ((ViewGroup) gallery.findViewById(R.id.imageIndicator)).getChildCount());
        assertTrue(AppStart.texts(gallery.getWindow().getDecorView()).contains("Fachada"));
    }

    @Test
    public void paidGuideShowsToBuyAndDownloadsAfterAPurchase() throws Exception {
        SKMainActivity main = start.enter(start.launch());
        RouteItem paid = ProjectManager.getInstance().getDataStore().getSenda(901);
        start.await(() -> paid.getState() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) main.findViewById(R.id.guideList)).getChildAt(1).performClick();
        assertEquals("«Castillo» estará disponible próximamente.", ShadowToast.getTextOfLatestToast());

        start.server.grantPurchase(1, "com.meldetec.guide901");
        main.finish();
        start.restart();
        SKMainActivity next = start.enter(start.launch());
        RouteItem bought = ProjectManager.getInstance().getDataStore().getSenda(901);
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
        assertFalse(main.isFinishing());
        assertNull(main.getFragmentManager().findFragmentByTag("GuideFragment"));
        assertTrue(main.findViewById(R.id.guideList).isShown());
    }

    @Test
    public void homePageShowsTheCatalogueLinksAndOneOpens() throws Exception {
        SKMainActivity main = start.enter(start.launch());
        ViewGroup gallery = main.findViewById(R.id.linksGallery);
        RecyclerView guides = main.findViewById(R.id.guideList);
        start.await(() -> AppStart.texts(gallery).contains("Web"));
        guides.scrollToPosition(guides.getAdapter().getItemCount() - 1);
        start.await(() -> AppStart.texts(guides).contains("Ayuda"));

        for (int i = 0; i < gallery.getChildCount(); i++) {
            if (AppStart.texts(gallery.getChildAt(i)).contains("Web")) gallery.getChildAt(i).performClick();
        }
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://localhost/web", opened.getDataString());
    }

    /** Dispatches a touch event to the view at x, halfway down, at the given time. */
    private static void touch(View view, int action, float x, long time) {
        MotionEvent event = MotionEvent.obtain(0, time, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void swipeOnAnInstalledGuideRevealsTheDeleteButtonThatDeletesIt() throws Exception {
        SKMainActivity main = start.enter(start.launch());
        installFreeGuide(main);
        View card = ((RecyclerView) main.findViewById(R.id.guideList)).getChildAt(0);
        float right = card.getWidth() - 10;

        touch(card, MotionEvent.ACTION_DOWN, right, 0);
        for (int step = 1; step <= 10; step++) touch(card, MotionEvent.ACTION_MOVE, right - 30 * step, 20 * step);
        touch(card, MotionEvent.ACTION_UP, right - 300, 220);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View delete = card.findViewById(R.id.btnDelete);
        assertTrue(delete.isShown());
        assertTrue(delete.getX() >= 0 && delete.getX() + delete.getWidth() <= ((View) delete.getParent()).getWidth());
        touch(card, MotionEvent.ACTION_DOWN, delete.getX() + delete.getWidth() / 2f, 300);
        touch(card, MotionEvent.ACTION_UP, delete.getX() + delete.getWidth() / 2f, 350);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RouteItem guide = ProjectManager.getInstance().getDataStore().getSenda(900);
        start.await(() -> guide.getState() != 4);
    }

    @Test
    public void startViewButtonBringsTheMapBackToTheGuideStart() throws Exception {
        SKMainActivity main = start.enter(start.launch());
        View page = openMap(main).getView();
        JGMapView map = page.findViewById(R.id.mapView);
        MapGuide guide = main.guideFor(900);
        for (int i = 0; i < 3; i++) {
            page.findViewById(R.id.btnZoomOut).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }

        page.findViewById(R.id.btnZoomInit).performClick();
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

        assertTrue(AppStart.texts(page.findViewById(R.id.bottomBar)).contains("Ficha"));
        page.findViewById(R.id.mapCardView).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(main.getFragmentManager().findFragmentByTag("Card2Fragment").isVisible());
    }
}
