/*
 * Slideshow step posted by the gallery's handler; each run slides to the next item over 900 ms.
 */
package com.meldetec.library.extensions.gallery;

class SlideShowRunnable implements Runnable {
  final JGGalleryView gallery;

  SlideShowRunnable(JGGalleryView gallery) {
    this.gallery = gallery;
  }

  @Override
  public void run() {
    gallery.slideToNext(900);
  }
}
