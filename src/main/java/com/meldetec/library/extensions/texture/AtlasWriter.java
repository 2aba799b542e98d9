/*
 * Lays icon bitmaps out in rows: add places each one left to right in the current row, moves to a
 * new row below the row's tallest bitmap when the width runs out, draws it into an image created
 * on first use, and records its pixel rectangle on its Texture. write saves the used part of that
 * image as a PNG, then the header and every region in order, and finally frees the image and
 * canvas.
 */
package com.meldetec.library.extensions.texture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.meldetec.library.extensions.BitmapFilter;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Packs icon bitmaps row by row into one image of at most width x height pixels, and writes the
 * image and the region list that {@link TextureAtlas#readRegions()} reads back.
 */
public class AtlasWriter {
    /**
     * readRegions checks this first and rejects a file that starts with any other value.
     */
    static final int MAGIC = 0x4A474154; // "JGAT"
    /**
     * Gap in pixels between neighbouring regions in a row and between rows.
     */
    private static final int PADDING = 2;

    private final File file;
    private final int width, height;
    private BitmapFilter bitmapFilter;
    private Bitmap image;
    private Canvas canvas;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final ArrayList<Texture> regions = new ArrayList<>();
    /**
     * rowX is the next free x in the current row, rowY its top, rowHeight its tallest bitmap so
     * far, and usedWidth the widest right edge reached, which sets the written image width.
     */
    private int rowX, rowY, rowHeight, usedWidth;

    public AtlasWriter(File file, int width, int height) {
        this.file = file;
        this.width = width;
        this.height = height;
    }

    public void setBitmapFilter(BitmapFilter filter) {
        this.bitmapFilter = filter;
    }

    public boolean add(Texture texture, Bitmap bitmap) {
        return add(texture, bitmap, 1f);
    }

    /**
     * Places the bitmap, resized by factor, as the texture's region.
     * @return false when it does not fit in the remaining space
     */
    public boolean add(Texture texture, Bitmap bitmap, float factor) {
        // A 64x32 bitmap with factor 1.5 gives 96x48; max keeps a tiny result at least one pixel
        // wide and high.
        int w = Math.max(1, Math.round(bitmap.getWidth() * factor));
        int h = Math.max(1, Math.round(bitmap.getHeight() * factor));
        if (w > width || h > height) return false;

        // With width 256, rowX 200 and w 96, 296 exceeds 256, so the bitmap starts a new row at
        // rowY + rowHeight + 2.
        if (rowX + w > width) {
            if (rowY + rowHeight + PADDING + h > height) return false;
            rowY += rowHeight + PADDING;
            rowX = 0;
            rowHeight = 0;
        }
        // Needed when no new row was started, as the bitmap may still be too tall for the space
        // left.
        if (rowY + h > height) return false;

        if (image == null) {
            image = bitmapFilter != null ? bitmapFilter.createBitmap(width, height) : null;
            // Canvas needs a mutable bitmap, so a filter's immutable or missing bitmap is
            // replaced.
            if (image == null || !image.isMutable()) {
                image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            image.eraseColor(0);
            canvas = new Canvas(image);
        }
        canvas.drawBitmap(bitmap, null, new Rect(rowX, rowY, rowX + w, rowY + h), paint);

        texture.x = rowX;
        texture.y = rowY;
        texture.width = w;
        texture.height = h;
        regions.add(texture);

        rowX += w + PADDING;
        rowHeight = Math.max(rowHeight, h);
        // Removes the trailing padding: two 96-wide bitmaps leave rowX at 196 and usedWidth at
        // 194.
        usedWidth = Math.max(usedWidth, rowX - PADDING);
        return true;
    }

    /**
     * Writes the image (cut to the used part) and then the region list.
     * @return true when both were written
     */
    public boolean write() {
        // max keeps the cropped size positive when nothing was added.
        int imageWidth = Math.max(1, usedWidth);
        int imageHeight = Math.max(1, rowY + rowHeight);
        File imageFile = TextureAtlas.imageFileOf(file);
        boolean ok = false;
        DataOutputStream out = null;
        try {
            Bitmap used = image == null ? Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
                    : Bitmap.createBitmap(image, 0, 0, imageWidth, imageHeight);
            FileOutputStream imageOut = new FileOutputStream(imageFile);
            try {
                used.compress(Bitmap.CompressFormat.PNG, 100, imageOut);
            } finally {
                imageOut.close();
            }
            // Only a separate cropped copy is recycled here; the full image is freed in the
            // finally block.
            if (used != image) used.recycle();

            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            out.writeInt(MAGIC);
            out.writeInt(imageWidth);
            out.writeInt(imageHeight);
            out.writeInt(regions.size());
            // Field order and types must match what readRegions reads back.
            for (Texture region : regions) {
                out.writeUTF(region.id);
                out.writeFloat(region.offsetX);
                out.writeFloat(region.offsetY);
                out.writeInt(region.rotate);
                out.writeFloat(region.scale);
                out.writeInt(region.x);
                out.writeInt(region.y);
                out.writeInt(region.width);
                out.writeInt(region.height);
            }
            ok = true;
        } catch (IOException e) {
            ok = false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    ok = false;
                }
            }
            if (image != null) {
                if (bitmapFilter != null) bitmapFilter.recycle(image);
                else image.recycle();
                image = null;
                canvas = null;
            }
        }
        // Deleting the region file makes readRegions return false, so the atlas is written again.
        if (!ok) file.delete();
        return ok;
    }
}
