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

/**
 * Applies the guide's loading events to the fragment's map and controls.
 */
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
    host.setAccessesVisible(data.hasAccesses());
    if (host.refreshOnLoad) {
      host.updateViews();
      host.refreshMarkers();
    }
  }

  @Override
  public void onLabelAdded(MapGuide data, ParamMap params) {
    if (params != null) {
      host.mapCard = params.getRaw("mapCard");
      // An empty mapCard gives -1, which hides the container below.
      host.mapCardIndex = JGTextManager.isEmpty(host.mapCard) ? -1 : PoiRecord.findScreenType(host.mapCard, data.getGuideId());
      ViewUtils.setVisibility(host.mapCardContainer, host.mapCardIndex != -1 ? View.VISIBLE : View.INVISIBLE);
      if (host.filterButton != null) {
        String iconName = params.getRaw("mapCardIcon");
        // The icon name is tried first with the "drw_" prefix, then as given. If neither is found,
        // the button keeps its current image.
        Drawable icon = ViewUtils.getDrawable(host.getContext(), "drw_" + iconName);
        if (icon == null)
          icon = ViewUtils.getDrawable(host.getContext(), iconName);
        if (icon != null)
          ((ImageView) host.filterButton).setImageDrawable(icon);
      }
    }
  }

  @Override
  public void onMarkerAdded(MapGuide data, OverlayGroup group) {
    if (group != null) {
      host.mapView.addOverlay(group);
      Track path = data.getDefaultPath();
      // Location updates start here only when the default path has points and location is not
      // already enabled.
      if (path != null && path.hasPoints() && !host.locationEnabled)
        host.startLocationUpdates();
    }
  }

  @Override
  public void onShapeAdded(MapGuide data, TileOverlay shape) {
    if (shape != null) {
      host.mapView.addOverlay(shape);
      ViewUtils.setVisibility(host.poiListButton, View.VISIBLE);
      if (host.showOnMapReady) {
        host.showNavigation();
        host.refreshPoiList();
      }
      if (host.locationEnabled)
        host.startLocationUpdates();
      host.updateMapState();
      if (host.autoNavigate)
        host.restorePendingRoute();
      // Acción pendiente: mostrar el Poi indicado en los parámetros
      if (host.pendingAction == 1) {
        host.showPoi(data.getPoi(host.pendingParams.getRaw("id")));
        host.pendingParams.clear();
        host.pendingParams = null;
        host.pendingAction = 0;
      }
    }
    // Runs even when shape is null.
    host.refreshLayout();
  }

  @Override
  public void onRouteAdded(MapGuide data, RouteEntry route) {
    // Set even when route is null. GONE then removes the route info view from the layout.
    host.routeLoaded = true;
    ViewUtils.setVisibility(host.routeInfoView, route == null ? View.GONE : View.VISIBLE);
    if (host.pendingNavigation)
      host.showRouteInfo();
  }

  @Override
  public void onShapeRemoved(MapGuide data, TileOverlay shape) {
    if (shape != null)
      host.mapView.addLayer(shape, 0);
  }
}
