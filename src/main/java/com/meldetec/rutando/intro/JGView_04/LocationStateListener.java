package com.meldetec.rutando.intro.JGView_04;

import android.view.View;

import com.meldetec.library.extensions.geometry.LatLng;
import com.meldetec.library.extensions.geometry.Point;
import com.meldetec.library.extensions.geometry.Projection;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.intro.JGUtilManager.GestureController;
import com.meldetec.rutando.intro.JGUtilManager.GestureListener;

/**
 * Applies orientation, location and animation state from the gesture controller to the map and the
 * position marker.
 */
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
    // For example, an angle of 0 gives a rotation of HALF_PI.
    host.rotationAngle = (float)(Projection.HALF_PI - angle);
    if (host.positionTracker != null) {
      host.positionTracker.setRotation(host.rotationAngle);
      if (host.positionTracker.isReady())
        host.mapView.requestRender();
      if (host.followDevice) {
        host.mapView.setRotation(angle);
        // Radianes a grados
        host.setRotationDegrees((float) (-angle * 57.29577951308232));
      }
    }
  }

  @Override
  public void onPositionChanged(GestureController sender, LatLng position, float accuracy) {
    Point p = position.toMercator();
    host.positionTracker.setPosition(p);
    if (host.mapView != null) {
      if (host.trackingEnabled) {
        // mapMoved becomes true when the new position is not valid for the map view.
        host.mapMoved = !host.mapView.isPositionValid(p);
        host.updateFloatingUI();
      }
      if (host.followDevice)
        host.mapView.setCenter(p);
      else
        host.mapView.requestRender();
    }
  }

  @Override
  public void onModeChanged(GestureController sender, boolean isAnimatingPan, boolean isAnimatingZoom) {
    if (host.mapView != null) {
      if (host.positionTracker != null) {
        // The position marker is disabled while a zoom animation runs.
        host.positionTracker.setEnabled(!isAnimatingZoom);
        host.updateLocationMarker();
        host.mapView.requestRender();
      }

      boolean needsUpdate = false;
      // Entering this branch flips panLocked. A zoom start cancels any pending hideOverlayTask and
      // hides the overlay. A zoom end schedules the task again.
      if (isAnimatingZoom == host.panLocked) {
        if (isAnimatingZoom) {
          host.mapView.getHandler().removeCallbacks(host.hideOverlayTask);
          ViewUtils.setVisibility(host.overlayView, View.INVISIBLE);
          host.mapView.requestRender();
        } else {
          needsUpdate = true;
        }
        host.panLocked = !isAnimatingZoom;
      } else if (host.panLocked && host.overlayView != null) {
        if (host.overlayView.getVisibility() != View.VISIBLE)
          needsUpdate = true;
      }

      if (needsUpdate) {
        // hideOverlayTask runs 400 ms after the last qualifying status change.
        host.mapView.postDelayed(host.hideOverlayTask, 400);
        host.mapMoved = true;
        if (host.trackingEnabled)
          host.updateFloatingUI();
      }
    }
  }

  @Override
  public void onOffsetChanged(GestureController sender, float requiredError) {
    // No se usa
  }
}
