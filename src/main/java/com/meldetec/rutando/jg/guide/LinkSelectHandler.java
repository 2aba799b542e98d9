package com.meldetec.rutando.jg.guide;

import android.widget.Adapter;

import com.meldetec.rutando.intro.GalleryPageChangeListener;
import com.meldetec.rutando.jg.content.LinkItem;

/**
 * Opens the link of the selected gallery item.
 */
 class LinkSelectHandler implements GalleryPageChangeListener {

    final GuideFragmentBase owner;

    LinkSelectHandler(GuideFragmentBase fragment) {
        owner = fragment;
    }

    /**
     * The gallery item must be a LinkItem, or the cast throws ClassCastException.
     */
    @Override
    public void onItemSelected(Adapter parent, Object item, int position) {
        owner.openUrl(((LinkItem) item).getUrl());
    }
}
