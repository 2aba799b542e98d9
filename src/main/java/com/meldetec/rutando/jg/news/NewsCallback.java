/*
 * Receives a news item when it changes, called from load and after its bitmaps finish loading.
 */
package com.meldetec.rutando.jg.news;

public interface NewsCallback {
	void onNewsChanged(BackgroundNews news);
}
