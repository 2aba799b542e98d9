/*
 * Loads a plist from the app's assets through the static loadFromAssets, then reads it through the
 * shared instance. The checks cover typed getters, a nested dictionary and the defaults that
 * getters return for absent keys or a missing asset.
 */
package com.meldetec.library.extensions.plist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsManagerTest {

    /** The app's settings, read from its own assets as MainApp reads them; keys match without case. */
    @Test
    public void readsTheAppSettingsFromAssets() {
        SettingsManager.loadFromAssets(RuntimeEnvironment.getApplication(), "appData.plist");
        SettingsManager settings = SettingsManager.getInstance();

        // The default passed is true, so a false result proves the key was read rather than
        // defaulted.
        assertFalse(settings.getBoolean("singleGuide", true));
        // The key is written in capitals here and as logoDuration below; a default of 0 makes a
        // failed lookup show.
        assertEquals(10000, settings.getInt("LOGODURATION", 0));
        PlistDict server = settings.getDict("server");
        assertNotNull(server);
        // idApp comes back through the string getter as "23".
        assertEquals("23", server.getStringOr("idApp", null));
        assertFalse(server.getBooleanOr("secure", true));
        assertTrue(server.getStringOr("url", "").startsWith("http://localhost:"));
        // An absent key returns the default that the caller passes.
        assertEquals("fallback", settings.getString("missingKey", "fallback"));
    }

    /** A missing asset leaves an empty manager whose getters give their defaults. */
    @Test
    public void missingAssetGivesDefaults() {
        SettingsManager.loadFromAssets(RuntimeEnvironment.getApplication(), "none.plist");
        // 7 can only come back as the default, since nothing was loaded from the missing file.
        assertEquals(7, SettingsManager.getInstance().getInt("logoDuration", 7));
    }
}
