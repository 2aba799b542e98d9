/*
 * Forwards gesture-controller events to a PoiMinicardView by writing the card's fields directly,
 * then refreshing its distance and compass views. While the card's orientationEnabled flag is set,
 * rotation and orientation-mode updates are ignored. While geoIdle is set, positionReceived and
 * visible are left unchanged.
 */
package com.meldetec.rutando.intro.JGView_00;

import android.view.View;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.geometry.LatLng;
import com.meldetec.rutando.intro.JGUtilManager.GestureController;
import com.meldetec.rutando.intro.JGUtilManager.GestureListener;

class MinicardSensorListener extends GestureListener {
  final PoiMinicardView card;

  /**
   * @param item  View
   */
  MinicardSensorListener(PoiMinicardView item) {
    card = item;
  }

  @Override
  public void onRotationChanged(GestureController sender, float angle) {
    if (!card.orientationEnabled)
      card.setCompassOrientation(angle);
  }

  @Override
  public void onPositionChanged(GestureController sender, LatLng position, float accuracy) {
    card.setPosition(position, true);
  }

  @Override
  public void onModeChanged(GestureController sender, boolean hasOrientation, boolean hasPosition) {
    // When geoIdle is false, positionReceived is refreshed first and visible is then recomputed
    // with canShowDistance.
    if (!card.geoIdle) {
      card.positionReceived = hasPosition;
      card.visible = card.canShowDistance();
    }
    if (!card.orientationEnabled) {
      card.hasOrientation = hasOrientation;
      // The compass needs both an orientation and a visible distance. It reads visible as just
      // set, or as kept from before when geoIdle is set.
      card.showCompass = card.hasOrientation && card.visible;
    }
    // INVISIBLE rather than GONE keeps the label and icon in the card's layout.
    ViewUtils.setVisibility(card.distanceLabel, card.visible ? View.VISIBLE : View.INVISIBLE);
    ViewUtils.setVisibility(card.orientationIcon, card.showCompass ? View.VISIBLE : View.INVISIBLE);
    card.updateDistance(true);
  }
}
