/*
 * Receives the result of one background image load. The drawable is cached under the position
 * given at creation and shown in the view captured when the load began.
 */
package com.meldetec.rutando.intro;

import com.meldetec.rutando.intro.JGGallery.ImageItemView;
import com.meldetec.rutando.intro.JGGallery.ImageLoadListener;
import com.meldetec.rutando.intro.JGGallery.ImageLoadTask;
import com.meldetec.rutando.intro.JGUtilManager.BitmapManager;

class ImageLoadCallback implements ImageLoadListener {
    final GalleryActivity owner;
    final int position;
    final ImageItemView imageView;

    ImageLoadCallback(GalleryActivity parent, int id, ImageItemView view) {
        owner = parent;
        position = id;
        imageView = view;
    }

    @Override
    public void onImageLoaded(ImageLoadTask task, BitmapManager.RecyclingDrawable result) {
        // The owner's task is cleared only if it is still this one, so a newer load keeps its
        // slot. A null result leaves both the cache and the view unchanged.
        if (task == owner.loadTask) owner.loadTask = null;
        if (result != null) {
            owner.imageCache.put(this.position, result);
            imageView.setImageDrawable(result);
        }
    }
}
