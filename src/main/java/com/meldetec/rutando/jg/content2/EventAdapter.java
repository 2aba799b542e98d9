/*
 * Gives each MapEventListener callback below an empty body, so a subclass overrides only the
 * events it reacts to. The events are a guide opening or closing, and overlays, labels, markers,
 * routes, symbol layers or shapes being added.
 */
package com.meldetec.rutando.jg.content2;

import com.meldetec.library.extensions.ParamMap;
import com.meldetec.library.extensions.map.tile.OverlayGroup;
import com.meldetec.library.extensions.map.tile.TileOverlay;
import com.meldetec.library.extensions.texture.TextureAtlas;

public abstract class EventAdapter implements MapEventListener {
	@Override
	public void onOpened(MapGuide guide) {}
	@Override
	public void onOverlayAdded(MapGuide guide, TextureAtlas overlay) {}
	@Override
	public void onLabelAdded(MapGuide guide, ParamMap label) {}
	@Override
	public void onMarkerAdded(MapGuide section, OverlayGroup group) { }
	@Override
	public void onRouteAdded(MapGuide guide, RouteEntry entry) {}
	@Override
	public void onClosed(MapGuide guide) {}
	@Override
	public void onSymbolLayerAdded(MapGuide guide, TileOverlay overlay) {
	}
	@Override
	public void onShapeAdded(MapGuide guide, TileOverlay overlay) {}
}
