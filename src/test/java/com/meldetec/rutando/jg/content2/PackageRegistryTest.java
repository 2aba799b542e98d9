package com.meldetec.rutando.jg.content2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.jg.SampleContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PackageRegistryTest {

    /** Items a package lists stay blocked until the package is enabled, resource ids included. */
    @Test
    public void enabledPackageUnblocksItsItems() throws Exception {
        SampleContent.install();
        JGDatabase db = MapGuide.openGuideDatabase(900);
        assertTrue(db.open());
        db.executeSql("CREATE TABLE packages (id INTEGER, code TEXT, subPackages TEXT, priority INTEGER)");
        db.executeSql("INSERT INTO packages VALUES (1, 'extra', '', 0)");
        db.executeSql("CREATE TABLE packageItems (packageId INTEGER, itemId TEXT, type INTEGER)");
        db.executeSql("INSERT INTO packageItems VALUES (1, 'p3', 2), (1, '303', 15)");
        PackageRegistry locked = new PackageRegistry(db, null);
        PackageRegistry bought = new PackageRegistry(db, Collections.singleton("EXTRA"));
        db.closeConnection();
        MapGuide.releaseGuide(900);

        assertTrue(locked.isAllowed("p1", 2));
        assertFalse(locked.isAllowed("p3", 2));
        assertFalse(locked.isAllowed(303L, 15));
        assertTrue(bought.isAllowed("p3", 2));
        assertTrue(bought.isAllowed(303L, 15));
    }
}
