/*
 * Forwards a click on a gallery item to the adapter's page-change listener. It passes the item at
 * the position that LinkGalleryAdapter.bindItem stored in the view tag.
 */
package com.meldetec.rutando.jg.guide;

import android.view.View;

/**
 * OnClickListener for Gallery items
 */
class GalleryClickListener implements View.OnClickListener {

    final LinkGalleryAdapter owner;

    GalleryClickListener(LinkGalleryAdapter adapter) {
        owner = adapter;
    }

    @Override
    public void onClick(View view) {
        if (owner.listener != null) {
            // A missing listener means the click is ignored, before the tag is even read.
            int pos = (int) view.getTag();
            owner.listener.onItemSelected(owner, owner.getItem(pos), pos);
        }
    }
}
