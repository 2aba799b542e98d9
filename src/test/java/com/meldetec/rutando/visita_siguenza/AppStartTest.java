/*
 * Each test starts from a new AppStart, built in setUp before anything touches the application. It
 * resets the per-process managers, publishes the sample folder on a local ContentServer and
 * reports a connected Wi-Fi network, and tearDown stops that server. Under LazyApplication ON,
 * MainApp is only created when AppStart first asks for the application, which comes after the
 * server is running. The tests then drive SKIntroActivity through Robolectric: the news and the
 * way into the guide list, the intro audio toggle, deep-link redeem codes and the leave dialog.
 */
package com.meldetec.rutando.visita_siguenza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.meldetec.library.extensions.gallery.JGGalleryView;
import com.meldetec.rutando.intro.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The program's start: MainApp, the launcher SKIntroActivity and the way into SKMainActivity. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppStartTest {
    /**
     * One per test; holds the running server and the application context that every helper uses.
     */
    private AppStart start;

    @Before
    public void setUp() throws Exception {
        // The constructor is what first creates the application, so it must come before any
        // activity is built.
        start = new AppStart();
    }

    @After
    public void tearDown() {
        // Stops the server this test's AppStart started.
        start.stop();
    }

    @Test
    public void firstStartShowsTheNewsAndEntersTheGuideList() throws Exception {
        SKIntroActivity intro = start.launch();

        // launch has already waited for the news to show, so by now both download calls have
        // reached the server's call list.
        assertTrue(start.server.getCalls().containsAll(Arrays.asList("downloadData", "downloadNews")));
        // The sample news: two banners run now, the third from 2096.
        assertEquals(2, ((JGGalleryView) intro.findViewById(R.id.backgroundGallery)).getAdapter().getCount());
        // The title follows the news the gallery shows at the moment.
        TextView title = intro.findViewById(R.id.backgroundTitle);
        assertEquals("Bienvenidos a Sigüenza", title.getText().toString());
        // The first news shows only Next, on the right, and Next slides to the second news.
        assertTrue(intro.findViewById(R.id.btnNext).isShown() && !intro.findViewById(R.id.btnPrevious).isShown());
        intro.findViewById(R.id.btnNext).performClick();
        // Advances the main looper's clock by 2 s so the slide to the second news and its title
        // change have run before the title is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Horarios de visita", title.getText().toString());

        // enter fails with an AssertionError unless the intro's last started activity is
        // SKMainActivity.
        SKMainActivity main = start.enter(intro);

        RecyclerView guides = main.findViewById(R.id.guideList);
        // The two guides and the link row of the group mainLinkGroup names.
        assertEquals(3, guides.getAdapter().getItemCount());
        // texts collects only TextViews that are shown, so these names come from laid-out rows.
        assertTrue(AppStart.texts(guides).containsAll(Arrays.asList("Sigüenza medieval", "Castillo y murallas")));
    }

    @Test
    public void introAudioPlaysAndItsButtonTurnsItOffAndOn() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Shadows are added in creation order: index 0 is the player made when the intro starts,
        // and index 1 the one made when audio is turned back on.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        SKIntroActivity intro = Robolectric.buildActivity(SKIntroActivity.class).setup().get();

        // STARTED is reachable only because AppStart registered media info for the intro resource.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        intro.findViewById(R.id.btnAudio).performClick();
        // END means the player was released, not just paused.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        // The default is true, so false proves that turning audio off was saved.
        assertFalse(AppSettings.getPreferences().getBoolean("audioIntroEnabled", true));
        assertTrue(intro.findViewById(R.id.btnAudio).isShown());
        intro.findViewById(R.id.btnAudio).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
        assertTrue(intro.findViewById(R.id.btnAudio).isActivated());
        // The first start's downloads end before the next test.
        start.await(() -> intro.findViewById(R.id.viewEnter).isShown());
    }

    /** Opens a deep link to a redeem code on the intro and waits for its toast. */
    private String redeem(String code) throws Exception {
        // The code is the last path segment; resolveActivity checks that the manifest routes this
        // link to the intro.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/visita/show/" + code));
        assertEquals(SKIntroActivity.class.getName(),
                start.app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // Clears earlier toasts so the await below only sees the one this link produces.
        ShadowToast.reset();
        // The activity is not kept; the toast alone tells the result, and await waits up to 60 s
        // for it.
        Robolectric.buildActivity(SKIntroActivity.class, link).setup();
        start.await(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void deepLinkRedeemsOnlyACodeTheServerRegistered() throws Exception {
        // No code is registered yet, so the server refuses this one.
        assertEquals("El código no es válido.", redeem("nope"));
        start.server.registerRedeemCode("CASTILLO", "com.meldetec.guide901");
        // The success toast ends with the package name the code was registered for.
        assertEquals("Código canjeado. com.meldetec.guide901", redeem("CASTILLO"));
    }

    @Test
    public void backOnTheIntroAsksToLeaveNoStaysYesFinishes() throws Exception {
        // Launches first so the intro has finished loading before back is pressed.
        SKIntroActivity intro = start.launch();

        intro.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work posted by the click before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(intro.isFinishing());
        intro.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(intro.isFinishing());
    }
}
