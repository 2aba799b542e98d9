package com.meldetec.rutando.jg.content2;

import com.meldetec.library.extensions.ParamMap;
import com.meldetec.library.extensions.texture.TextureAtlas;
import com.meldetec.library.extensions.map.tile.OverlayGroup;
import com.meldetec.library.extensions.map.tile.TileOverlay;

/**
 * Callbacks for a MapGuide: opening, closing, each added overlay, label, marker, shape or route,
 * and the symbol layer. Every call passes the MapGuide concerned.
 */
public interface MapEventListener {

    public abstract void onOpened(MapGuide mapDatabase);

    public abstract void onOverlayAdded(MapGuide mapDatabase, TextureAtlas overlay);

    public abstract void onLabelAdded(MapGuide mapDatabase, ParamMap paramMap);

    public abstract void onMarkerAdded(MapGuide mapDatabase, OverlayGroup overlayGroup);

    public abstract void onShapeAdded(MapGuide mapDatabase, TileOverlay shape);

    public abstract void onRouteAdded(MapGuide mapDatabase, RouteEntry routeEntry);

    public abstract void onClosed(MapGuide mapDatabase);

    public abstract void onSymbolLayerAdded(MapGuide mapDatabase, TileOverlay shape);
}
