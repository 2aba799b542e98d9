package com.meldetec.library.extensions.gallery;

/**
 * An adapter implementation of the gallery listener, you can use it directly or subclass it.
 * The implementation will provide you with void implementations of all methods that you need to override
 */
public abstract class GalleryListenerAdapter implements GalleryListener {
  /**
   * Every method is a no-op, so subclasses override only the callbacks they need.
   */
  @Override
  public void onItemSelected(int position, Object item) { }

  @Override
  public void onScroll(float offset, Object left, Object center, Object right) { }

  @Override
  public void onStatusChanged(int state) { }
}
