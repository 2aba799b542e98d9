/*
 * Handles map-view events for the guide fragment. Location updates move the GPS locator only when
 * GPS option 1 is set. Camera changes refresh the debug label, zoom buttons, scale bar, reference
 * map and distance label. Asking an IntervalMarker's priority stops audio, may play the Poi's
 * audio, shows its minicard, resets the prepared navigation list and logs the selection. Info
 * views for such markers are PoiInfoView instances wired to the fragment's actionClick listener.
 */
package com.meldetec.rutando.intro.JGView_04;

import com.meldetec.library.extensions.geometry.Point;
import com.meldetec.library.extensions.map.JGMapView;
import com.meldetec.library.extensions.map.MapCamera;
import com.meldetec.library.extensions.map.MapCameraTracker;
import com.meldetec.library.extensions.map.MapEventAdapter;
import com.meldetec.library.extensions.map.items.MapAnimation;
import com.meldetec.library.extensions.map.items.MapItem;
import com.meldetec.library.extensions.map.items.grouping.IntervalMarker;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.intro.JGUtilManager.LogManager;
import com.meldetec.rutando.jg.content2.Poi;
import com.meldetec.rutando.visita_siguenza.poi.PoiInfoView;

import java.util.Locale;

class MapViewListener extends MapEventAdapter {
  final GuideFragment host;

  /**
   * Constructor
   */
  MapViewListener(GuideFragment item) {
    host = item;
  }

  @Override
  public void onLocationChanged(Point position) {
    if (host.currentGpsOption == 1)
      host.gpsLocator.moveTo(position.toLatLng());
  }

  @Override
  public void onItemTap(JGMapView sender, MapItem item) {
    // Every tap stops audio. A tap on an IntervalMarker also hides the minicard, and in all cases
    // the Poi marker is then cleared with null.
    host.stopAudio();
    if (item instanceof IntervalMarker)
      host.hideMinicard();
    host.gpsLocator.setAnimationsEnabled(true);
    GuideFragment.doUpdatePoiMarker(host, null);
  }

  @Override
  public void onPlaceChanged(JGMapView sender, MapCameraTracker camera) {
    if (camera != null) {
      MapCamera value = camera.getCamera();
      if (host.debugInfoLabel != null && value != null) {
        Point p = value.getCenter();
        // For example, center (1234.6, 98.2) at zoom 14.5 prints "x:1235, y:98, z:14.500".
        // Locale.ENGLISH keeps the dot as the decimal separator.
        host.debugInfoLabel.setText(String.format(Locale.ENGLISH, "x:%.0f, y:%.0f, z:%.3f", p.x, p.y, value.getZoom()));
      }

      ViewUtils.setEnabled(host.buttonZoomIn, camera.isZoomingIn());
      ViewUtils.setEnabled(host.buttonZoomOut, camera.isZoomingOut());
      if (host.scaleView != null)
        host.scaleView.setScale((float) camera.getScaledResolution());
      if (host.mapRefFragment != null)
        host.mapRefFragment.setDrawableArea(value);
    }

    host.updateDistanceLabel();
    // Locator animations are advanced only for a positive GPS option and only while the locator is
    // animating.
    if (host.currentGpsOption > 0 && host.gpsLocator.isAnimating())
      host.gpsLocator.updateAnimations();
  }

  @Override
  public int getItemPriority(JGMapView sender, MapItem item) {
    host.stopAudio();
    int result = 0;
    if (item instanceof IntervalMarker) {
      // An IntervalMarker's tag is cast to Poi, so these markers must carry a Poi tag.
      Poi poiDef = (Poi) item.getTag();

      // Priority 2 with the card already shown plays the autoguide audio. Otherwise the priority
      // is 2 on a rotated map or 1 if not, the name audio plays and the Poi marker updates. Any
      // other item gets 0.
      if (host.cardShown) {
        result = 2;
        if (host.audioRequested)
          GuideFragment.doPlayAudio(host, poiDef.getAutoguideFile());
      } else {
        result = host.mapRotated ? 2 : 1;

        if (host.audioRequested)
          GuideFragment.doPlayAudio(host, poiDef.getNameFile());
        GuideFragment.doUpdatePoiMarker(host, poiDef);
      }

      GuideFragment.doShowMinicard(host, poiDef);
      GuideFragment.doPoiChanged(host, poiDef);

      // A marker selection discards the prepared navigation list once: the flag, reference Pois,
      // title, category format and group type are all reset.
      if (host.listReady) {
        host.listReady = false;
        host.mapRefPois = null;
        host.navTitle = null;
        host.catFormat = null;
        host.navigationGroupType = 0;
      }
      LogManager.logWithData(41, poiDef.getId());
    }
    return result;
  }

  @Override
  public MapAnimation getInfoView(JGMapView sender, MapItem item) {
    if (item instanceof IntervalMarker) {
      PoiInfoView view = new PoiInfoView(host.getActivity());
      view.setItem((Poi) item.getTag());
      view.setOnClickListener(host.actionClick);
      return view;
    }
    return super.getInfoView(sender, item);
  }
}
