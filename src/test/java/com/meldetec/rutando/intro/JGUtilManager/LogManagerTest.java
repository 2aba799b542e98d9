/*
 * Starts LogManager with the managers it needs, writes three entries and polls until its
 * background writes appear in the XML export. The export comes back as a pair of the last id and
 * entity-escaped XML, and deleteEntriesUpTo with that id empties it.
 */
package com.meldetec.rutando.intro.JGUtilManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Pair;

import com.meldetec.library.extensions.database.JGDatabaseManager;
import com.meldetec.rutando.intro.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogManagerTest {

    /**
     * Polls up to 100 times at 50 ms, about 5 s. Splitting on the escaped "<log " gives one more
     * piece than there are entries, so 3 entries give 4 pieces and end the loop. The last read is
     * returned even if it falls short.
     */
    private static Pair<Long, String> waitForEntries(int count) throws InterruptedException {
        Pair<Long, String> entries = LogManager.getInstance().getEntriesAsXml();
        for (int i = 0; i < 100 && (entries.second == null || entries.second.split("&lt;log ").length <= count); i++) {
            Thread.sleep(50);
            entries = LogManager.getInstance().getEntriesAsXml();
        }
        return entries;
    }

    /**
     * Started as MainApp starts it, the log writes rows into datosLog.db on its executor; the
     * export lists them for the server, and deleting up to the exported id empties it.
     */
    @Test
    public void writesExportsAndDeletesEntries() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MemoryManager.init();
        AppSettings.init(1, app);
        JGDatabaseManager.init(app);
        // The parent directory reported for database 3 is created before LogManager starts, so
        // files opened there have a folder to live in.
        JGDatabaseManager.getInstance().getDatabase(3).getDbParentDir().mkdirs();
        LogManager.init();
        Pair<Long, String> before = LogManager.getInstance().getEntriesAsXml();
        // Earlier rows are cleared so that the assertions count only this test's three.
        if (before.second != null) LogManager.getInstance().deleteEntriesUpTo(before.first);

        LogManager.log(0);
        LogManager.logWithData(68, "12");
        // The three calls cover a plain entry, one with data and one with an error and a null
        // second argument.
        LogManager.logWithError(71, null, "disk full");
        Pair<Long, String> entries = waitForEntries(3);

        String xml = entries.second;
        // The export escapes its markup as entities, so even the root tag appears as
        // "&lt;data&gt;".
        assertTrue(xml, xml.startsWith("&lt;data&gt;&lt;log id=&quot;"));
        assertTrue(xml, xml.contains("t=&quot;0&quot; tm=&quot;"));
        assertTrue(xml, xml.contains("t=&quot;68&quot;") && xml.contains("d=&quot;12&quot;"));
        assertTrue(xml, xml.contains("t=&quot;71&quot;") && xml.contains("e=&quot;disk full&quot;"));
        String error = xml.substring(xml.indexOf("t=&quot;71&quot;"));
        // Within the error entry, up to its closing "/&gt;", there is no d attribute, so the null
        // argument writes none.
        assertEquals(-1, error.substring(0, error.indexOf("/&gt;")).indexOf("d=&quot;"));
        assertTrue(xml, xml.endsWith("/&gt;&lt;/data&gt;"));

        LogManager.getInstance().deleteEntriesUpTo(entries.first);
        // An empty log exports a null string, the same check used to decide whether to clear at
        // the start.
        assertNull(LogManager.getInstance().getEntriesAsXml().second);
    }
}
