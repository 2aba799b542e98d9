/*
 * Forwards a tapped image index to the `ContentView`'s parent fragment, which opens the gallery
 * there. Taps are ignored without a fragment or a non-null item.
 */
package com.meldetec.rutando.intro.JGView_05;

import android.widget.Adapter;

import com.meldetec.rutando.intro.GalleryPageChangeListener;

class ImageSelectListener implements GalleryPageChangeListener {

    final ContentView contentView;
    ImageSelectListener(ContentView contentView) {
        this.contentView = contentView;
    }

    @Override
    public void onItemSelected(Adapter adapter, Object settings, int index) {
        if (contentView.parentFragment != null && settings != null) {
            contentView.parentFragment.selectImage(index);
        }
    }
}
