/*
 * Decodes image resources into recycling bitmap drawables sized to a requested width and height.
 * Bounds are read once, then updateInfo asks the original ImageSize for a scaled one. When scaling
 * applies, previousInfo keeps the original and the compressed bytes are retained so getBitmap can
 * decode again. The drawable and any retained bytes go into the data cache together, and the
 * entry's loaded state is the drawable's recycled flag.
 */
package com.meldetec.rutando.jg.resource;

import android.graphics.drawable.BitmapDrawable;

import com.meldetec.rutando.intro.JGGallery.ImageItem;
import com.meldetec.rutando.intro.JGUtilManager.BitmapManager;
import com.meldetec.rutando.intro.JGUtilManager.BitmapManager.BitmapLruCache;
import com.meldetec.rutando.intro.JGUtilManager.BitmapManager.ImageSize;
import com.meldetec.rutando.intro.JGUtilManager.BitmapManager.RecyclingDrawable;

public class ImageResource extends CachedResource{
    private RecyclingDrawable bitmapRef = null;
    private ImageSize bitmapInfo = null;
    private ImageSize previousInfo = null;

    private int width = 0;
    private int height = 0;

    public ImageResource(ResourceKey value, boolean cacheable) {
        super(value, cacheable);
    }

    /**
     * Select the best size in respect to requested size
     */
    private void updateInfo() {
        // Returns early while bounds are unknown, so a size set earlier takes effect on the first
        // decode.
        final ImageSize info = this.bitmapInfo;
        if (info == null)
            return;

        final int width = this.width;
        final int height = this.height;
        // A zero width or height means unscaled. When scaleTo returns null, the size resets to 0,
        // so a later setSize with the same size still counts as a change.
        if (width != 0 && height != 0) {
            ImageSize s = info.scaleTo(width, height);
            if(s != null) {
                previousInfo = bitmapInfo;
                bitmapInfo = s;
                return;
            }
            this.width = 0;
            this.height = 0;
        }

        previousInfo = null;
    }

    private BitmapDrawable decodeScaled() {
        // An external image is reloaded from file and an inline one from the bytes kept by
        // decodeBytes; with neither, the current drawable is returned.
        if (external) {
            return BitmapLruCache.loadFile(this.file, previousInfo);
        }

        final byte[] data = this.data;
        if (data != null) {
            return BitmapLruCache.loadFromBytes(data, previousInfo);
        }

        return this.bitmapRef;
    }

    /**
     * Scale the resource to a new size and clean old cached representations
     */
    public void setSize(int width, int height) {
        // The size is re-evaluated only when info exists and either width or height changes. The
        // unscaled info is restored first, so scaleTo always starts from the original.
        boolean previousScaled = this.bitmapInfo != null && (this.width != width || this.height != height);

        this.width = width;
        this.height = height;

        if(previousScaled) {
            if (this.previousInfo != null)
                bitmapInfo = previousInfo;

            updateInfo();
        }
    }

    @Override
    protected void restoreFrom(ResourceCache.CacheEntry data) {
        this.bitmapRef = ((ImageEntry)data).bitmap;
        this.data = ((ImageEntry) data).bytes;
    }

    @Override
    protected void onUnload(boolean freeData) {
        this.bitmapRef = null;
    }

    @Override
    protected ResourceCache.CacheEntry createCacheEntry() {
        return this.bitmapRef != null ? new ImageEntry(this.bitmapRef, this.data) : null;
    }

    @Override
    protected void decodeBytes() {
        // if not initialized obtain size information
        if (bitmapInfo == null) {
            // Bounds are read only on the first decode; later decodes reuse bitmapInfo and its
            // scaled size.
            bitmapInfo = BitmapManager.getInstance().readBounds(data);
            updateInfo();
        }


        bitmapRef = BitmapLruCache.loadFromBytes(data, bitmapInfo);
        if (previousInfo  == null)
            data = null; // not keep compressed if bitmap is not scaled.
    }

    @Override
    protected void decodeFile() {
        if (bitmapInfo == null) {
            bitmapInfo = BitmapManager.getInstance().readBounds(file);
            updateInfo();
        }

        bitmapRef = BitmapLruCache.loadFile(file, bitmapInfo);
    }
    public BitmapDrawable getBitmap() {
        // An unscaled image returns the cached drawable, while a scaled one is decoded again on
        // every call.
        return previousInfo==null? this.bitmapRef: decodeScaled();
    }

    public ImageItem getImageItem() {
        // Metadata is loaded first because external is known only after it.
        loadMetadata();
        if(external)
            return new ImageItem(resolveFile());
        return new ImageItem(value.getId());
    }

    public float getScale() {
        return scale;
    }

    public BitmapDrawable getBitmapDrawable() {
        return bitmapRef;
    }
    private static class ImageEntry extends ResourceCache.CacheEntry {
        private byte[] bytes;
        private RecyclingDrawable bitmap;

         ImageEntry(RecyclingDrawable bitmap, byte[] bytes) {
            this.bitmap = bitmap;
            this.bytes = bytes;
        }
        @Override
        protected void release() {
            BitmapLruCache.recycle(this.bitmap);
        }
        @Override
        protected void setLoaded(boolean data) {
            // The loaded flag is stored on the drawable itself. setLoaded(true) from unloadCached
            // marks it recycled, which makes the entry removable under ResourceCache.canRemove.
            this.bitmap.setRecycled(data);
        }
        @Override
        protected int sizeBytes() {
            // Counts the bitmap plus any retained compressed bytes; for example, a 40000-byte
            // bitmap with 5000 kept bytes weighs 45000.
            return bitmap.getByteCount2() + (bytes != null? bytes.length: 0);
        }
        @Override
        protected boolean isLoaded() {
            return this.bitmap.isRecycled();
        }
    }
}
