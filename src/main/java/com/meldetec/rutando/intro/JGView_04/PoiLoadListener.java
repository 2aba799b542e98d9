/*
 * Applies guide-loading events to the fragment as each part of the MapGuide arrives. These cover
 * link visibility, the map card from label parameters, marker and shape overlays, the route
 * reference button, and symbol layers. Several handlers reopen a list or panel whose opened flag
 * the fragment kept. The shape handler also completes a pending navigation to a Poi given by id.
 */
package com.meldetec.rutando.intro.JGView_04;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ParamMap;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.map.tile.OverlayGroup;
import com.meldetec.library.extensions.map.tile.TileOverlay;
import com.meldetec.rutando.jg.content2.EventAdapter;
import com.meldetec.rutando.jg.content2.MapGuide;
import com.meldetec.rutando.jg.content2.RouteEntry;
import com.meldetec.rutando.jg.content2.Track;
import com.meldetec.rutando.jg.media.PoiRecord;

class PoiLoadListener extends EventAdapter {
  final GuideFragment host;

  /**
   * Constructor
   */
  PoiLoadListener(GuideFragment item) {
    host = item;
  }

  @Override
  public void onOpened(MapGuide data) {
    // Links are shown only if the guide has accesses. An open link list is rebuilt and shown
    // again.
    host.setLinksVisible(data.hasAccesses());
    if (host.openedLinksList) {
      host.ensureLinkAdapter();
      host.showLinkList();
    }
  }

  @Override
  public void onLabelAdded(MapGuide data, ParamMap params) {
    if (params != null) {
      host.pendingText = params.getRaw("mapCard");
      // pendingCount is -1 for empty mapCard text, otherwise it is the screen type PoiRecord finds
      // for that text in this guide. A -1 from either path hides both map card views.
      host.pendingCount = JGTextManager.isEmpty(host.pendingText) ? -1 : PoiRecord.properScreenTypeInSource(host.pendingText, data.getGuideId());
      ViewUtils.setVisibility(host.mapCardView, host.pendingCount != -1 ? View.VISIBLE : View.INVISIBLE);
      ViewUtils.setVisibility(host.mapCardLabel, host.pendingCount != -1 ? View.VISIBLE : View.INVISIBLE);
      if (host.mapCardView != null) {
        String iconName = params.getRaw("mapCardIcon");
        // The icon name is tried first with the "drw_" prefix, then as given. If neither resolves,
        // the current image is kept.
        Drawable icon = ViewUtils.getDrawable(host.getContext(), "drw_" + iconName);
        if (icon == null)
          icon = ViewUtils.getDrawable(host.getContext(), iconName);
        if (icon != null)
          ((ImageView) host.mapCardView).setImageDrawable(icon);
      }
    }
  }

  @Override
  public void onMarkerAdded(MapGuide data, OverlayGroup group) {
    if (group != null) {
      host.mapView.addOverlay(group);
      Track path = data.getDefaultPath();
      // Here the vive adapter is set up only before ready, and only when the default path has
      // points. The shape handler sets it up once ready is true.
      if (path != null && path.hasPoints() && !host.ready)
        host.initViveAdapter();
    }
  }

  @Override
  public void onShapeAdded(MapGuide data, TileOverlay shape) {
    if (shape != null) {
      host.mapView.addOverlay(shape);
      ViewUtils.setVisibility(host.buttonPoiList, View.VISIBLE);
      if (host.openedPoiList) {
        host.initPoiAdapter();
        host.showPoiList();
      }
      if (host.ready)
        host.initViveAdapter();
      host.updateFilteredList();
      if (host.openedViveList)
        host.showViveList();
      // Acción pendiente: mostrar el Poi indicado en los parámetros
      if (host.navigationMode == 1) {
        // Navigation mode 1 is consumed once. After moving to the Poi named by the id parameter,
        // the parameters are cleared and dropped and the mode returns to 0, so later shape events
        // do not move the map again.
        GuideFragment.doMoveToPoi(host, data.getPoi(host.navigationParams.getRaw("id")));
        host.navigationParams.clear();
        host.navigationParams = null;
        host.navigationMode = 0;
      }
    }
    // Content is updated even when the shape is null.
    host.updateContent();
  }

  @Override
  public void onRouteAdded(MapGuide data, RouteEntry route) {
    host.mapRefAvailable = true;
    // The reference button is GONE without a route, yet mapRefAvailable is set true in both cases.
    ViewUtils.setVisibility(host.buttonMapRef, route == null ? View.GONE : View.VISIBLE);
    if (host.openedMapRef)
      host.showMapRef();
  }

  @Override
  public void onSymbolLayerAdded(MapGuide data, TileOverlay shape) {
    // Symbol layers are inserted at layer index 0.
    if (shape != null)
      host.mapView.addLayer(shape, 0);
  }
}
