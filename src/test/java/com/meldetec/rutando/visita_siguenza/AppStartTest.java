package com.meldetec.rutando.visita_siguenza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.meldetec.library.extensions.gallery.JGGalleryView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Arrays;

/** The program's start: MainApp, the launcher SKIntroActivity and the way into SKMainActivity. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppStartTest {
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
    public void firstStartShowsTheNewsAndEntersTheGuideList() throws Exception {
        SKIntroActivity intro = start.launch();

        assertTrue(start.server.getCalls().containsAll(Arrays.asList("downloadData", "downloadNews")));
        // The sample news: one banner runs now, the other from 2096.
        assertEquals(1, ((JGGalleryView) intro.findViewById(R.id.backgroundGallery)).getAdapter().getCount());
        assertEquals("Bienvenidos a Sigüenza", ((TextView) intro.findViewById(R.id.backgroundTitle)).getText().toString());

        SKMainActivity main = start.enter(intro);

        RecyclerView guides = main.findViewById(R.id.guideList);
        // The two guides and the link row of the group mainLinkGroup names.
        assertEquals(3, guides.getAdapter().getItemCount());
        assertTrue(AppStart.texts(guides).containsAll(Arrays.asList("Sigüenza medieval", "Castillo y murallas")));
    }
}
