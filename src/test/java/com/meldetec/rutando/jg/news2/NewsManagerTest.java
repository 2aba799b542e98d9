package com.meldetec.rutando.jg.news2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.meldetec.rutando.jg.SampleContent;
import com.meldetec.rutando.jg.news.BackgroundNews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NewsManagerTest {

    /**
     * The intro banners: banner 1 runs now; banner 2 runs from 2096 and belongs to a package not
     * bought, so only banner 1 is listed.
     */
    @Test
    public void listsTheBannersInTheirTimeWindow() throws Exception {
        SampleContent.install();
        NewsManager news = new NewsManager();

        assertFalse(news.isFallback());
        assertEquals(2, news.getCurrentVersion());
        ArrayList<BackgroundNews> items = news.getVisibleItems();
        assertEquals(1, items.size());
        BackgroundNews banner = items.get(0);
        assertEquals("Bienvenidos a Sigüenza", banner.getText().toString());
        assertEquals("showguide://900", banner.getLink().getOriginalUrl());
        assertTrue(banner.isActiveAt(new Date()));
        assertFalse(banner.isActiveAt(new Date(4102444801000L)));
    }
}
