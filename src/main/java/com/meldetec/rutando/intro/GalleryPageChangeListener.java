package com.meldetec.rutando.intro;

import android.widget.Adapter;

/**
 * Told when an item of a gallery or option list is tapped, with the adapter, the item and its
 * position.
 */
public interface GalleryPageChangeListener {
    void onItemSelected(Adapter parent, Object item, int position);
}
