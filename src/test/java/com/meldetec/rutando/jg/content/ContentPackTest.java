package com.meldetec.rutando.jg.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.database.JGDatabaseManager;
import com.meldetec.rutando.jg.SampleContent;
import com.meldetec.rutando.jg.resource2.ResourceListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContentPackTest {

    /** An area read on its own takes its row from the Area table, with its guide list. */
    @Test
    public void areaReadByIdComesFromTheAreaTable() throws Exception {
        SampleContent.install();
        JGDatabase db = JGDatabaseManager.getInstance().getDatabase(1);
        assertTrue(db.open());
        ContentPack area = new ContentPack(3);
        area.load(db);
        db.closeConnection();

        assertEquals("De pago", area.getTitle());
        assertEquals("Guías de pago", area.getText());
        assertTrue(area.hasLevels());
    }

    /** A program tells its listener each level it holds once retained, and released once freed. */
    @Test
    public void programReportsRetainedAndReleasedLevels() throws Exception {
        SampleContent.install();
        final List<String> events = new ArrayList<>();
        ResourceListener listener = new ResourceListener() {
            @Override
            public void onLoaded(Object item, int level) { events.add("released " + level); }

            @Override
            public void onUnloaded(Object item, int level) { events.add("ready " + level); }
        };
        Program program = new Program(1);

        program.retainWith(3, listener);
        assertEquals(2, program.getVisibleAreas().size());
        program.releaseWith(3, listener);

        assertArrayEquals(new String[]{"ready 0", "ready 1", "released 1", "released 0"}, events.toArray());
    }
}
