package com.meldetec.library.extensions;

import android.graphics.Bitmap;

import java.io.File;

/**
 * Supplies reusable bitmaps to the renderers: decodes files into them, makes new ones and takes
 * them back for reuse.
 */
public interface BitmapFilter {
    /** Decodes the file into target when it fits, else into a pooled or new bitmap. */
    Bitmap decodeFile(String path, Bitmap target);

    Bitmap decodeFile(File file, Bitmap target);

    /** A mutable bitmap of the given size, reused from the pool when possible. */
    Bitmap createBitmap(int width, int height);

    /** Takes the bitmap back for reuse. */
    void recycle(Bitmap bitmap);
}
