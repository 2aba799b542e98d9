package com.meldetec.rutando.intro;

import android.widget.Adapter;

/**
 * Told which item of an adapter-backed list or gallery the user picked.
 */
public interface GalleryPageChangeListener {
    /**
     * The item at position of parent was selected.
     */
    void onItemSelected(Adapter parent, Object item, int position);
}
