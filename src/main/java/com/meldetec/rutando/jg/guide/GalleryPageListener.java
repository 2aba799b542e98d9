/*
 * Keeps the fragment's indicator in step with the gallery by passing each newly selected gallery
 * position to selectIndicator.
 */
package com.meldetec.rutando.jg.guide;

import com.meldetec.library.extensions.gallery.GalleryListenerAdapter;

/**
 * Updates the indicator when gallery items are selected
 */
class GalleryPageListener extends GalleryListenerAdapter {

    final GuideFragmentBase owner;

    GalleryPageListener(GuideFragmentBase fragment) {
        owner = fragment;
    }

    @Override
    public void onItemSelected(int position, Object object) {
        owner.selectIndicator(position);
    }
}
