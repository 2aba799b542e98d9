/*
 * Background step that loads a tile's bytes when needed and decodes them into the layer's reusable
 * bitmap. It then queues an UploadRunnable on the GL view.
 */
package com.meldetec.library.extensions.map.tile;

import android.graphics.BitmapFactory;

import com.meldetec.library.extensions.map.cache.CacheEntry;

class DecodeRunnable implements Runnable {

    final TileMapLayer layer;
    final CacheEntry tile;

    DecodeRunnable(TileMapLayer layer, CacheEntry entry) {
        this.layer = layer;
        this.tile = entry;
    }

    @Override
    public void run() {
        if (tile != null) {
            // A state below 2 first triggers a load through the layer's LRU helper, with thread id
            // 0.
            if (tile.getState() < 2) {
                layer.lruHelper.loadTile(tile, 0);
            }
            if (tile.getData() != null) {
                // Decodifica en local la imagen para subirla a textura.
                layer.reusableBitmap = BitmapFactory.decodeByteArray(
                        tile.getData(), 0, tile.getData().length, layer.createDecodeOptions());
            }
        }
        // The upload is queued even when nothing was decoded, but only while the layer has a map
        // view.
        synchronized (layer) {
            if (layer.mapView != null) {
                layer.mapView.getGlView().queueEvent(new UploadRunnable(this));
            }
        }

    }
}
