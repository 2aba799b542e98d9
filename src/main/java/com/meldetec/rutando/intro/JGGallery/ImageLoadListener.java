/*
 * Receives the drawable that an ImageLoadTask finished with; the result may be null.
 */
package com.meldetec.rutando.intro.JGGallery;

import com.meldetec.rutando.intro.JGUtilManager.BitmapManager.RecyclingDrawable;

public interface ImageLoadListener {
    void onImageLoaded(ImageLoadTask task, RecyclingDrawable result);
}
