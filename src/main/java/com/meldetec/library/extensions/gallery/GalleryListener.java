package com.meldetec.library.extensions.gallery;

/**
 * This callback allows to know the state of the gallery which is handy to update other objects that
 * might be related, for instance icons showing the progress, a title bar, etc...
 */
@SuppressWarnings("UnusedDeclaration")
public interface GalleryListener {

  /**
   * This method is called when the current center item of the gallery is changed.
   * @param position Current position in the adapter.
   * @param item     Current item (null if none)
   */
  void onItemSelected(int position, Object item);


  /**
   * Notifies interface the gallery has just been scrolled.
   * @param offset Current offset of the view as a fraction of its width, between -1 and 1
   * @param left   Left item (null if none)
   * @param center Current item (null if none)
   * @param right  Right item (null if none)
   */
  void onScroll(float offset, Object left, Object center, Object right);

  /**
   * This method is called when the gallery changes state.
   * @param state new status for the gallery: 0 inactive, 1 paused, 2 active
   */
  void onStatusChanged(int state);

}
