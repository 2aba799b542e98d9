/*
 * Runs the load for one ImageItem in the background and hands the result to the listener on the
 * main thread. Decoded bounds are read once and cached on the item, and a cancelled task recycles
 * its result instead of passing it on.
 */
package com.meldetec.rutando.intro.JGGallery;

import android.os.AsyncTask;

import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.intro.JGUtilManager.BitmapManager;
import com.meldetec.rutando.intro.JGUtilManager.BitmapManager.BitmapLruCache;
import com.meldetec.rutando.intro.JGUtilManager.BitmapManager.RecyclingDrawable;

/**
 * Loads one image off the main thread. It reads the resources_ext blob for a resource item when the
 * database opens, and reads the item's file for a file-backed item.
 */
public class ImageLoadTask extends AsyncTask<ImageItem, Integer, RecyclingDrawable> {
    private JGDatabase database;
    private ImageLoadListener listener;

    public ImageLoadTask(JGDatabase database, ImageLoadListener listener) {
        this.database = database;
        this.listener = listener;
    }

    @Override
    protected RecyclingDrawable doInBackground(ImageItem... params) {
        // Only the first argument is used; a null item yields a null result.
        if (params[0] == null) return null;

        ImageItem image = params[0];

        // This branch runs only for resource items, and only when the database opens.
        if (image.isResource() && this.database != null && this.database.open()) {
            // The id is a long, so the concatenated SQL holds only digits from it.
            CursorReader cursor = this.database.query("SELECT data FROM resources_ext WHERE id_resource = " + image.getResourceId());
            byte[] data = null;
            if (cursor.moveToNext()) {
                data = cursor.getBlob(0);
            }
            // Cursor and connection are closed before any decoding, so the database is not held
            // during bitmap work.
            cursor.close();
            this.database.closeConnection();

            // The cancel checks before and after reading bounds let a cancelled task skip the full
            // decode; no matching row leaves data null and gives a null result.
            if (!isCancelled() && data != null) {
                // Bounds are computed only when the item has none yet, so repeat loads of the same
                // item reuse them.
                if (image.getDecodedImage() == null) {
                    image.setDecodedImage(BitmapManager.getInstance().readBounds(data));
                }

                return !isCancelled() ? BitmapLruCache.loadFromBytes(data, image.getDecodedImage()) : null;
            }
            return null;
        }
        else if (!image.isResource()) {
            if (image.getDecodedImage() == null) {
                image.setDecodedImage(BitmapManager.getInstance().readBounds(image.getFile()));
            }

            return !isCancelled() ? BitmapLruCache.loadFile(image.getFile(), image.getDecodedImage()) : null;
        }
        else {
            // A resource item reaches this branch when the database is null or fails to open.
            return null;
        }        
    }

    @Override
    protected void onCancelled(RecyclingDrawable recyclingDrawable) {
        // A cancelled task never calls onPostExecute, so whatever doInBackground returned is
        // recycled here rather than reaching the listener.
        BitmapLruCache.recycle(recyclingDrawable);
    }

    @Override
    protected void onPostExecute(RecyclingDrawable result){
        if (this.listener != null) {
            this.listener.onImageLoaded(this, result);
        }
    }
}
