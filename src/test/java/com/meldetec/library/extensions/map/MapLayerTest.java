/*
 * Checks that MapLayer.parse reads every area of an areas document, including an area placed after
 * one that holds a nested rect. It also checks that the second area keeps its own clip flag, zoom
 * levels and bounds.
 */
package com.meldetec.library.extensions.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.meldetec.library.extensions.geometry.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapLayerTest {

    /** An area with a rotated <rect> does not end the list: the areas after it are read too. */
    @Test
    public void areasAfterARectAreKept() {
        // The first area carries a rect child, so a parse that stopped at that child would return
        // only one layer and fail the size check below.
        ArrayList<MapLayer> areas = MapLayer.parse("<areas>"
                + "<area xmin=\"0\" ymin=\"0\" xmax=\"100\" ymax=\"100\" zmin=\"2\" zmax=\"10\" clip=\"1\">"
                + "<rect xtl=\"0\" ytl=\"100\" xtr=\"100\" ytr=\"100\" xbr=\"100\" ybr=\"0\" xbl=\"0\" ybl=\"0\"/></area>"
                + "<area xmin=\"1000\" ymin=\"1000\" xmax=\"2000\" ymax=\"2000\" zmin=\"3.5\" zmax=\"12.2\" clip=\"0\"/>"
                + "</areas>", 1f);

        assertEquals(2, areas.size());
        assertTrue(areas.get(0).isClip());
        MapLayer second = areas.get(1);
        assertFalse(second.isClip());
        // The second area's zmin of 3.5 is expected back as 3 and its zmax of 12.2 as 13, so the
        // lower level is taken down and the upper level up to whole numbers.
        assertEquals(3, second.getMinLevel());
        assertEquals(13, second.getMaxLevel());
        // The point (1500, 1500) lies inside the 1000 to 2000 box on both axes.
        assertTrue(second.containsPoint(new Point(1500, 1500)));
    }
}
