/*
 * Applies gesture-controller events to the map screen of the guide fragment. Rotation turns the
 * GPS marker, and when the map is rotated it also turns the map and the north indicator. Position
 * updates move the marker and then either recenter or redraw the map. Mode changes select the
 * marker and schedule or cancel the waiting-for-GPS view. The fragment's fields, such as
 * followButtonHidden and gpsWaitPosted, are read and written directly.
 */
package com.meldetec.rutando.intro.JGView_04;

import android.view.View;

import com.meldetec.library.extensions.geometry.LatLng;
import com.meldetec.library.extensions.geometry.Point;
import com.meldetec.library.extensions.geometry.Projection;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.intro.JGUtilManager.GestureController;
import com.meldetec.rutando.intro.JGUtilManager.GestureListener;

class LocationStateListener extends GestureListener {
  final GuideFragment host;

  /**
   * Constructor
   */
  LocationStateListener(GuideFragment item) {
    host = item;
  }

  @Override
  public void onAnimationStart(GestureController sender) {
    if (host.mapView != null)
      host.mapView.requestRender();
  }

  @Override
  public void onRotationChanged(GestureController sender, float angle) {
    // The marker angle is measured from HALF_PI: an angle of 0 gives PI/2, and HALF_PI gives 0.
    float rotationAngle = (float)(Projection.HALF_PI - angle);
    if (host.gpsLayer != null) {
      host.gpsLayer.setRotation(rotationAngle);
      if (!host.gpsLayer.isSelected())
        host.mapView.requestRender();
      if (host.mapRotated) {
        // The north indicator gets the negated angle in degrees, so PI/2 radians becomes -90.
        host.mapView.setRotation(angle);
        // Radianes a grados
        GuideFragment.doRotateNorth(host, (float) (-angle * 57.29577951308232));
      }
    }
  }

  @Override
  public void onPositionChanged(GestureController sender, LatLng position, float accuracy) {
    Point p = position.toMercator();
    if (host.gpsLayer != null)
      host.gpsLayer.setPosition(p);
    if (host.mapView != null) {
      if (host.gpsAvailable) {
        // The follow button is hidden while the map reports the position as not valid, but only
        // when GPS is available.
        host.followButtonHidden = !host.mapView.isPositionValid(p);
        host.updateFollowButton();
      }
      // On a rotated map the camera follows the position. Otherwise a redraw alone shows the moved
      // marker.
      if (host.mapRotated)
        host.mapView.setCenter(p);
      else
        host.mapView.requestRender();
    }
  }

  @Override
  public void onModeChanged(GestureController sender, boolean isAnimatingPan, boolean isAnimatingZoom) {
    if (host.mapView != null) {
      if (host.gpsLayer != null) {
        host.gpsLayer.setSelected(!isAnimatingZoom);
        host.updateMapLayers();
        host.mapView.requestRender();
      }

      boolean needsUpdate = false;
      // gpsWaitPosted flips when it equals isAnimatingZoom. With both true, the pending wait
      // runnable is cancelled and the view hidden. With both false, the runnable is scheduled
      // below. Either way the flag ends as !isAnimatingZoom.
      if (isAnimatingZoom == host.gpsWaitPosted) {
        if (isAnimatingZoom) {
          host.mapView.getHandler().removeCallbacks(host.waitingGpsRunnable);
          ViewUtils.setVisibility(host.waitingGpsView, View.INVISIBLE);
          host.mapView.requestRender();
        } else {
          needsUpdate = true;
        }
        host.gpsWaitPosted = !isAnimatingZoom;
      } else if (host.gpsWaitPosted && host.waitingGpsView != null) {
        if (host.waitingGpsView.getVisibility() != View.VISIBLE)
          needsUpdate = true;
      }

      if (needsUpdate) {
        // The fragment's waiting runnable runs after 400 ms. Until then the follow button is
        // marked hidden.
        host.mapView.postDelayed(host.waitingGpsRunnable, 400);
        host.followButtonHidden = true;
        if (host.gpsAvailable)
          host.updateFollowButton();
      }
    }
  }

  @Override
  public void onOffsetChanged(GestureController sender, float requiredError) {
    // No se usa
  }
}
