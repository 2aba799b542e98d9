/*
 * Runnable that sets a PanoItemView's icon to the POI drawable of size 3 when large is true and
 * size 2 otherwise.
 */
package com.meldetec.rutando.visita_siguenza.pano;

import com.meldetec.library.extensions.augmented.ARItem;
import com.meldetec.rutando.jg.content2.Poi;

class ItemImageUpdater implements Runnable {
	final ARItem item;
	final boolean large;
	final ItemImageListener listener;
	
	ItemImageUpdater(ItemImageListener listener, ARItem item, boolean large) {
		this.listener = listener;
		this.item = item;
		this.large = large;
	}
	
	@Override public void run() {
		// The view may have been given another item between posting and running; the update is
		// then dropped so an old highlight cannot overwrite the new item's icon.
		if (item == listener.view.item) {
			if (listener.view.icon != null) {
				Poi poi = (Poi)listener.view.item.getTag();
				if (poi != null)
					listener.view.icon.setImageDrawable(poi.getIconDrawable(large? 3: 2));
			}
		}
	}
}
