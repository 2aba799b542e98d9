package com.meldetec.library.extensions.gallery;

import android.view.View;
import android.widget.BaseAdapter;

/**
 * The Parent class (and base inheritance) for the JGGalleryView's adapter.
 */
@SuppressWarnings("UnusedParameters")
public abstract class GalleryAdapter extends BaseAdapter {

  /**
   * Override to allow for recycling.
   * @param view      view to recycle
   * @param viewType  view data type
   */
  public void recycleView(View view, int viewType) { }

  /**
   * Called before refresh is done, useful to dispose of any
   * cached views the adapter may have.
   */
  public void prepareRefresh() { }

  /**
   * Returns 0 by default. Called when the gallery is marked dirty.
   * @return number of additional previews requested.
   */
  public int getPreloadCount() { return 0; }

  /**
   * Declares stable ids for every subclass, so each item's id must not change between data
   * changes.
   */
  @Override
  public boolean hasStableIds() {
    return true;
  }
}
