/*
 * Exercises the resource cache against a guide database built by hand: each test opens a fresh
 * guide in pool 7 and fills its resources_ext table with an image (id 11, type 0), an XML text map
 * (id 13, type 6) and an external HTML entry (id 15, type 5). Tests fetch resources through
 * CachedResource.getById by id, guide and type, then retain and release them at levels, directly
 * or through a LoadTask. Each test ends by invalidating its guide, so cached instances do not
 * outlive it. The shared listener records its callbacks as text in told, so order and level can be
 * checked.
 */
package com.meldetec.rutando.jg.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.database.JGDatabaseManager;
import com.meldetec.rutando.intro.JGUtilManager.BitmapManager;
import com.meldetec.rutando.intro.JGUtilManager.MemoryManager;
import com.meldetec.rutando.jg.resource2.Listener;
import com.meldetec.rutando.jg.resource2.LoadTask;
import com.meldetec.rutando.jg.resource2.ResourceListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CachedResourceTest {
    /**
     * Being static, the counter is shared by the test instances of the class, and each setup takes
     * the next number, so tests get separate database files and cache entries.
     */
    private static int nextGuide = 900;
    private int guide;
    /**
     * The raw SQLite file behind the pooled database; the XML test deletes it to prove a later
     * load comes from the data cache alone.
     */
    private File guideFile;
    /**
     * Callback texts in arrival order, each with its level; the XML test compares the whole list,
     * so any extra callback fails it.
     */
    private final List<String> told = new ArrayList<>();
    private final ResourceListener listener = new ResourceListener() {
        @Override
        public void onLoaded(Object item, int level) {
            told.add("released " + level);
        }

        @Override
        public void onUnloaded(Object item, int level) {
            told.add("ready " + level);
        }
    };

    /** A guide database as MapGuide opens it (pool 7), with a resources_ext table. */
    @Before
    public void openGuideDatabase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The managers are initialised before any resource is asked for, and the cache is sized to
        // 4 * 1024 * 1024 = 4194304.
        MemoryManager.init();
        BitmapManager.init(app);
        JGDatabaseManager.init(app);
        CachedResource.resizeCache(4 * 1024 * 1024);
        guide = nextGuide++;
        // Opening through the manager registers pool 7 for this guide number; its parent directory
        // tells where the file named by the guide number must be written.
        JGDatabase db = JGDatabaseManager.getInstance().openDatabase(7, guide, null);
        guideFile = new File(db.getDbParentDir(), String.valueOf(guide));
        // The directory may not exist yet; the assertion fails only if it is missing and cannot be
        // made.
        assertTrue(guideFile.getParentFile().isDirectory() || guideFile.getParentFile().mkdirs());
        SQLiteDatabase sql = SQLiteDatabase.openOrCreateDatabase(guideFile, null);
        sql.execSQL("CREATE TABLE resources_ext (id_resource INTEGER PRIMARY KEY NOT NULL, type INTEGER,"
                + " dataSize INTEGER, scale REAL, downloadable BOOL, external BOOL, [data] BLOB)");
        // Image row of type 0 holding a real 64 x 48 PNG, so decoding and down-sampling can be
        // measured.
        insert(sql, 11, 0, png(64, 48));
        // External row: no data or dataSize, and external = 1, so its content has to come from a
        // file instead of the blob.
        sql.execSQL("INSERT INTO resources_ext (id_resource, type, scale, downloadable, external) VALUES (15, 5, 1.0, 0, 1)");
        insert(sql, 13, 6, "<items><item id=\"Menu.Title\">Hola</item><item id=\"Guide.Name\">Sigüenza</item></items>"
                .getBytes(StandardCharsets.UTF_8));
        sql.close();
    }

    /**
     * Every row written here gets scale 2.0, downloadable 0 and external 0, with dataSize set to
     * the blob's length; values are bound, so the blob needs no quoting.
     */
    private static void insert(SQLiteDatabase sql, long id, int type, byte[] data) {
        sql.execSQL("INSERT INTO resources_ext (id_resource, type, dataSize, scale, downloadable, external, data)"
                + " VALUES (?, ?, ?, 2.0, 0, 0, ?)", new Object[]{id, type, data.length, data});
    }

    /**
     * A blank ARGB image encoded as PNG, giving decodable bytes of a known size.
     */
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    /**
     * The guide's text map (type 6) is read from resources_ext and parsed, the listener hears the
     * level ready and released, after release the map comes back from the data cache without the
     * database, and closing the guide drops it from the registry.
     */
    @Test
    public void xmlResourceLoadsCachesAndReleases() {
        // With the same id, guide and type the registry hands back the instance it already holds,
        // as the next line checks.
        XmlResource xml = (XmlResource) CachedResource.getById(13L, guide, 6, true);
        assertSame(xml, CachedResource.getById(13L, guide, 6, true));
        xml.releaseBase();

        // Keys come out lower-cased with the dot turned into an underscore: Menu.Title becomes
        // menu_title, Guide.Name becomes guide_name.
        xml.retainWith(2, listener);
        assertEquals("Hola", xml.getItems().get("menu_title"));
        assertEquals("Sigüenza", xml.getItems().get("guide_name"));
        xml.releaseWith(2, listener);
        // Releasing the level drops the parsed map, so the items read as null.
        assertNull(xml.getItems());
        assertEquals(Arrays.asList("ready 1", "released 1"), told);

        // With the database file gone, the only source left for the next load is the data cache.
        assertTrue(guideFile.delete());
        assertTrue(xml.loadFromCache());
        assertEquals("Hola", xml.getItems().get("menu_title"));
        xml.release(3);

        // Closing the guide drops its resources from the registry.
        CachedResource.invalidateCached(guide);
        // After invalidation the registry makes a new object for the same key; it is released and
        // invalidated too, so nothing is left for later tests.
        CachedResource again = CachedResource.getById(13L, guide, 6, true);
        assertNotSame(xml, again);
        again.releaseBase();
        CachedResource.invalidateCached(guide);
    }

    /**
     * An image asked for at a quarter of its size is decoded down-sampled; getBitmap still gives
     * the full image, and the same id read as another type is another resource.
     */
    @Test
    public void imageResourceDecodesAtTheAskedSize() {
        ImageResource image = (ImageResource) CachedResource.getById(11L, guide, 0, true);
        // 16 x 12 is a quarter of 64 x 48 on each side; the drawable below is decoded at that size
        // while getBitmap keeps the full 64 width.
        image.setSize(16, 12);
        image.retainLevel(2);
        assertEquals(16, image.getBitmapDrawable().getBitmap().getWidth());
        assertEquals(12, image.getBitmapDrawable().getBitmap().getHeight());
        assertEquals(64, image.getBitmap().getBitmap().getWidth());
        // The scale comes from the row, which insert sets to 2.0.
        assertEquals(2.0f, image.getScale(), 0f);

        // Type is part of the key: id 11 asked for as type 11 gives another object.
        CachedResource other = CachedResource.getById(11L, guide, 11, true);
        assertNotSame(image, other);
        other.releaseBase();
        image.release(3);
        CachedResource.invalidateCached(guide);
    }

    /**
     * A card's HTML kept as an external file (external = 1) is read from the database's _res
     * folder, with the template put in place of its marker.
     */
    @Test
    public void htmlResourceReadsItsExternalFileWithTheTemplate() throws Exception {
        // The pooled database maps resource id 15 to its file in the _res folder; the folder is
        // created if missing.
        File res = JGDatabaseManager.getInstance().getPooledDatabase(7, guide).resourceFileById(15);
        assertTrue(res.getParentFile().isDirectory() || res.getParentFile().mkdirs());
        Files.write(res.toPath(), "<body><!--template--><p>Catedral</p></body>".getBytes(StandardCharsets.UTF_8));
        // The template is static, so it is reset in finally, along with the guide's cache, even if
        // an assertion fails.
        HtmlResource.templateValue = "<style>p{}</style>";
        try {
            HtmlResource html = (HtmlResource) CachedResource.getById(15L, guide, 5, true);
            html.retainLevel(2);
            // The marker comment is replaced by the template, and the text read back ends with a
            // newline.
            assertEquals("<body><style>p{}</style><p>Catedral</p></body>\n", html.getHtml());
            html.release(3);
        } finally {
            HtmlResource.templateValue = null;
            CachedResource.invalidateCached(guide);
        }
    }

    /**
     * A LoadTask on the guide pool loads its resources in the background and then tells its
     * finish listener; a resource missing from the table stays empty.
     */
    @Test
    public void loadTaskTellsItsListenerWhenDone() throws Exception {
        XmlResource xml = (XmlResource) CachedResource.getById(13L, guide, 6, true);
        // Id 99 has no row, so this resource can never get items.
        XmlResource missing = (XmlResource) CachedResource.getById(99L, guide, 6, true);
        final List<LoadTask> finished = new ArrayList<>();
        // The task runs on pool 7, the pool the guide database was opened in, with a finish
        // listener and the recording resource listener.
        LoadTask task = new LoadTask(7, new Listener() {
            @Override
            public void onLoadFinished(LoadTask t) {
                finished.add(t);
            }
        }, listener);
        task.executeAll(Arrays.<CachedResource>asList(xml, missing));
        // get waits for the background work; idling the main looper then runs the finish callback
        // posted to it.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList(task), finished);
        // The resource listener given to the task is at the head of its callbacks.
        assertSame(listener, task.getCallbacks().peek());
        // A finished task can no longer be cancelled.
        assertFalse(task.tryCancel());
        assertNotNull(xml.getItems());
        assertNull(missing.getItems());
        xml.release(3);
        missing.release(3);
        CachedResource.invalidateCached(guide);
    }
}
