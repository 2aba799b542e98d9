/*
 * Marks AR or panorama data as ready when the guide reports a new overlay or shape, and rebuilds
 * the AR items each time.
 */
package com.meldetec.rutando.jg.ar;

import com.meldetec.library.extensions.texture.TextureAtlas;
import com.meldetec.library.extensions.map.tile.TileOverlay;
import com.meldetec.rutando.jg.content2.EventAdapter;
import com.meldetec.rutando.jg.content2.MapGuide;

class DataListener extends EventAdapter {
    final ArScreen owner;

    DataListener(ArScreen owner) {
        this.owner = owner;
    }

    @Override
    public void onOverlayAdded(MapGuide guide, TextureAtlas overlay) {
        // The atlas only goes to an existing AR view, but arReady is set either way.
        if (owner.arView != null) {
            owner.arView.setImageListGL(overlay);
        }
        owner.arReady = true;
        owner.refreshArItems();
    }

    @Override
    public void onShapeAdded(MapGuide guide, TileOverlay shape) {
        owner.panoReady = true;
        owner.refreshArItems();
    }
}
