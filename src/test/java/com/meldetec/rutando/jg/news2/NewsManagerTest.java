/*
 * Checks that the news manager reads the intro banners from the sample news database, lists only
 * the ones visible now and drops rows whose end has passed. The second test writes two expired
 * rows straight into data/datosActualidad.db, one flagged UTC and one local. It then builds the
 * manager and reopens the file read-only to count what is left.
 */
package com.meldetec.rutando.jg.news2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.meldetec.rutando.jg.SampleContent;
import com.meldetec.rutando.jg.news.BackgroundNews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NewsManagerTest {

    /**
     * The intro banners: banners 1 and 3 run now; banner 2 runs from 2096 and belongs to a package
     * not bought, so only banners 1 and 3 are listed.
     */
    @Test
    public void listsTheBannersInTheirTimeWindow() throws Exception {
        // The sample databases must be in place before the manager is created.
        SampleContent.install();
        NewsManager news = new NewsManager();

        assertFalse(news.isFallback());
        assertEquals(2, news.getCurrentVersion());
        ArrayList<BackgroundNews> items = news.getVisibleItems();
        assertEquals(2, items.size());
        BackgroundNews banner = items.get(0);
        assertEquals("Bienvenidos a Sigüenza", banner.getText().toString());
        assertEquals("showguide://900", banner.getLink().getOriginalUrl());
        assertTrue(banner.isActiveAt(new Date()));
        // The same banner is active now but not at this much later epoch time, so its end bound is
        // checked too.
        assertFalse(banner.isActiveAt(new Date(4102444801000L)));
    }

    /** Banners whose end has passed, in UTC or local time, are deleted when the news load. */
    @Test
    public void deletesExpiredBannersOnLoad() throws Exception {
        Context ctx = SampleContent.install();
        File file = new File(ctx.getExternalFilesDir(null), "data/datosActualidad.db");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Both rows end at time 1000 and differ only in isGMT, so both the UTC and the local-time
        // end checks are hit; ids 4 and 5 come after the sample banners.
        db.execSQL("INSERT INTO Fondo (id_fondo, inicio, fin, isGMT, textES, catES, prioridad) VALUES "
                + "(4, 0, 1000, 1, 'a', '', 0), (5, 0, 1000, 0, 'b', '', 0)");
        // Closed so the inserts are on disk before the manager opens the same file.
        db.close();

        NewsManager news = new NewsManager();

        // Neither expired row is listed; the count is still the two current banners.
        assertEquals(2, news.getVisibleItems().size());
        db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor rows = db.rawQuery("SELECT id_fondo FROM Fondo ORDER BY id_fondo", null);
        // Three rows remain, the sample banners including the one that starts later, so only the
        // two expired rows were deleted.
        assertEquals(3, rows.getCount());
        rows.close();
        db.close();
    }
}
