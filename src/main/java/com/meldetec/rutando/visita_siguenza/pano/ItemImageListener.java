/*
 * Listens to an AR item and, when its highlight changes, posts an ItemImageUpdater to the view's
 * icon so the icon is swapped on the UI thread.
 */
package com.meldetec.rutando.visita_siguenza.pano;

import com.meldetec.library.extensions.augmented.ARItem;

class ItemImageListener extends ARItem.ARItemListenerAdapter {
	final PanoItemView view;
	
	ItemImageListener(PanoItemView view) {
		this.view = view;
	}

	@Override public void onDistanceChanged(ARItem item, float newDistance) {}

	@Override public void onHighlightChanged(ARItem item, boolean highlight) {
		if (view.icon != null)
			view.icon.post(new ItemImageUpdater(this, item, highlight));
	}
}
