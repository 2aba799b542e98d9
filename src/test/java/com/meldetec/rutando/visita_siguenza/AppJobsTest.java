package com.meldetec.rutando.visita_siguenza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.meldetec.rutando.jg.content2.RouteItem;
import com.meldetec.rutando.jg.download.ProjectManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** The user's jobs, each from the program's start. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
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

    @Test
    public void freeGuideFromTheListIsDownloadedWithProgressAndInstalled() throws Exception {
        SKMainActivity main = start.enter(start.launch());
        RecyclerView guides = main.findViewById(R.id.guideList);
        RouteItem guide = ProjectManager.getInstance().getDataStore().getSenda(900);

        guides.getChildAt(0).performClick();
        boolean[] progress = {false};
        start.await(() -> {
            progress[0] |= guides.getChildAt(0).findViewById(R.id.progressView).isShown();
            return guide.getState() == 4;
        });

        assertTrue(progress[0]);
        assertTrue(start.server.getCalls().contains("downloadGuide"));
    }
}
