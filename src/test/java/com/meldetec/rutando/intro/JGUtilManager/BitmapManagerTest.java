package com.meldetec.rutando.intro.JGUtilManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.meldetec.rutando.intro.JGUtilManager.BitmapManager.BitmapLruCache;
import com.meldetec.rutando.intro.JGUtilManager.BitmapManager.ImageSize;
import com.meldetec.rutando.intro.JGUtilManager.BitmapManager.RecyclingDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BitmapManagerTest {

    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    /**
     * As the news backgrounds are loaded: the bounds are read, a sample size is chosen for the
     * asked size, and the stream is decoded at that size into the cache under its key.
     */
    @Test
    public void decodesAtTheAskedSizeAndCaches() throws Exception {
        MemoryManager.init();
        BitmapManager.init(RuntimeEnvironment.getApplication());
        byte[] image = png(400, 300);
        ImageSize size = BitmapManager.getInstance().readBounds(new ByteArrayInputStream(image));
        assertEquals(2, BitmapManager.calculateInSampleSize(size, 100, 75));

        BitmapLruCache<Long> cache = new BitmapLruCache<>(1024 * 1024);
        RecyclingDrawable drawable = cache.loadStream(7L, new ByteArrayInputStream(image), size);
        assertEquals(200, drawable.getBitmap().getWidth());
        assertEquals(150, drawable.getBitmap().getHeight());
        assertSame(drawable, cache.get2(7L));
    }

    /**
     * The cache is weighed in bitmap bytes: a second image over the budget evicts the first only
     * once that one is recycled (no longer shown).
     */
    @Test
    public void evictsByBytesOnlyRecycledDrawables() throws Exception {
        MemoryManager.init();
        BitmapManager.init(RuntimeEnvironment.getApplication());
        byte[] image = png(100, 100);
        BitmapLruCache<Long> cache = new BitmapLruCache<>(60000);

        RecyclingDrawable first = cache.loadStream(1L, new ByteArrayInputStream(image), BitmapManager.getInstance().readBounds(image));
        cache.loadStream(2L, new ByteArrayInputStream(image), BitmapManager.getInstance().readBounds(image));
        assertSame(first, cache.get2(1L));

        BitmapLruCache.recycle(first);
        cache.loadStream(3L, new ByteArrayInputStream(image), BitmapManager.getInstance().readBounds(image));
        assertNull(cache.get2(1L));
        assertNotNull(cache.get2(2L));
        assertNotNull(cache.get2(3L));
    }
}
