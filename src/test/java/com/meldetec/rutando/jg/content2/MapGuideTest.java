package com.meldetec.rutando.jg.content2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.meldetec.rutando.jg.SampleContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapGuideTest {

    /**
     * Guide 900 opened and loaded as GuideFragment does: its POIs with groups and combos, the
     * accesses, the track with its stops, the map reference and the guide's own strings.
     */
    @Test
    public void opensAndLoadsTheGuide() throws Exception {
        SampleContent.install();
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        final List<String> events = new ArrayList<>();
        MapGuide guide = new MapGuide(900);
        guide.addListener(new EventAdapter() {
            @Override
            public void onClosed(MapGuide g) { events.add("loaded"); }
        });
        guide.startLoad();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[loaded]", events.toString());
        assertEquals("Sigüenza medieval", guide.getResources().get("guide_title"));
        assertEquals(4, guide.getPois(null).size());
        assertEquals(3, guide.getPois(new Poi.UnexcludedFilter(true)).size());
        assertEquals("[p1]", Poi.toIds(guide.getPois(new Poi.RoutableFilter(false))).toString());
        assertEquals("[p2]", Poi.toIds(guide.getPois(new Poi.RefFilter(true))).toString());

        Poi p1 = guide.getPoi("p1"), p2 = guide.getPoi("p2"), p3 = guide.getPoi("p3");
        assertSame(p1.getGroupStyle(0), p2.getGroupStyle(0));
        assertEquals(10, p3.getGroupStyle(0).getStart());
        assertEquals(3, guide.getCombo("TIPO").getItems().size());
        assertTrue(p1.matchesText("templo"));
        assertFalse(p2.matchesText("templo"));
        assertEquals(2, p1.getFichaFlags());
        assertEquals(255, p2.getFichaFlags());
        assertTrue(p1.getNameFile().isFile());

        List<SearchEntry> accesses = guide.getAccesses();
        assertEquals("Entrada", accesses.get(0).getText());
        assertEquals("ficha1", accesses.get(0).getCard());
        assertEquals(255, accesses.get(1).getType());

        assertTrue(guide.getDefaultPath().hasPoints());
        assertNotNull(guide.getDefaultPath().getMap());
        assertEquals(-294600, guide.getMapReference().getBounds().minX, 0.1);
        assertNotNull(guide.getMapReference().getMapDrawable());
        assertNotSame(p1.getGroupStyle(0), p3.getGroupStyle(0));
        guide.close();
    }
}
