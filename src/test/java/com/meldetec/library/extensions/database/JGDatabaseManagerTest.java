/*
 * Checks that JGDatabaseManager, once init has been called with the Robolectric application, hands
 * out databases by index as at app start. Index 0 opens with a users row for the metadata's idUser
 * whose login is invitado, and index 4 opens with metadata version 2. Indexes 1 and 3 are absent
 * on disk, and index 7 yields null. Each database opened is closed again before the next one is
 * checked.
 */
package com.meldetec.library.extensions.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JGDatabaseManagerTest {

    /** As at app start: the app and news databases are copied from assets and open; no catalogue is bundled. */
    @Test
    public void opensTheSeededDatabases() {
        JGDatabaseManager.init(RuntimeEnvironment.getApplication());
        JGDatabaseManager manager = JGDatabaseManager.getInstance();

        JGDatabase app = manager.getDatabase(0);
        assertTrue(app.exists());
        assertTrue(app.open());
        // The id is read from the database's own metadata, with "0" passed as the default, and
        // goes straight into the query text.
        String userId = app.getMetadata().getString("idUser", "0");
        CursorReader user = app.query("SELECT * FROM users WHERE idUser = " + userId);
        assertTrue(user.moveToNext());
        assertEquals("invitado", user.getString("login"));
        user.close();
        app.closeConnection();

        assertFalse(manager.getDatabase(1).exists());

        JGDatabase news = manager.getDatabase(4);
        assertTrue(news.open());
        assertEquals(2, news.getMetadata().getInt("version", 0));
        news.closeConnection();

        // The log database has no seed and starts empty.
        assertFalse(manager.getDatabase(3).exists());
        assertNull(manager.getDatabase(7));
    }
}
