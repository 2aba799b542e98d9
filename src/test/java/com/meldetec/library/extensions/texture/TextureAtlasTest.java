package com.meldetec.library.extensions.texture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TextureAtlasTest {

    /**
     * A missing atlas file reads as invalid (so the guide writes it); once written, its regions
     * come back with their size in the units of their drawing scale, and icons that do not fit
     * are refused.
     */
    @Test
    public void writtenAtlasIsReadBackAndMissingOneIsInvalid() {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cartomap");
        assertFalse(new TextureAtlas(file).readRegions());

        AtlasWriter writer = new AtlasWriter(file, 64, 64);
        assertTrue(writer.add(new Texture("a", 0, 0, 0, 2), Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)));
        assertTrue(writer.add(new Texture("b", 0, 0, 0, 1), Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888), 0.75f));
        assertFalse(writer.add(new Texture("c", 0, 0, 0, 1), Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888)));
        assertTrue(writer.write());

        TextureAtlas atlas = new TextureAtlas(file);
        assertTrue(atlas.readRegions());
        Texture a = atlas.getRegion("a"), b = atlas.getRegion("b");
        assertEquals(20f, a.getWidth(), 0f);
        assertEquals(10f, a.getHeight(), 0f);
        assertEquals(30f, b.getWidth(), 0f);
        assertNull(atlas.getRegion("c"));
        // b sits on the second row, below a and the padding
        assertTrue(b.getV() > a.getV() + a.getVSize());

        // A bitmap refused below the last row leaves the atlas as it was, and it is written.
        writer = new AtlasWriter(file, 64, 64);
        assertTrue(writer.add(new Texture("d", 0, 0, 0, 1), Bitmap.createBitmap(40, 63, Bitmap.Config.ARGB_8888)));
        assertFalse(writer.add(new Texture("e", 0, 0, 0, 1), Bitmap.createBitmap(40, 1, Bitmap.Config.ARGB_8888)));
        assertTrue(writer.write());
    }
}
