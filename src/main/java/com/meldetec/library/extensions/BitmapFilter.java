package com.meldetec.library.extensions;

import android.graphics.Bitmap;

import java.io.File;

/**
 * Decodes and pools bitmaps, so pixel memory is reused.
 */
public interface BitmapFilter {
    Bitmap decodeFile(String path, Bitmap target);

    Bitmap decodeFile(File file, Bitmap target);

    Bitmap createBitmap(int width, int height);

    void recycle(Bitmap bitmap);
}
