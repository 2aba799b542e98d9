/*
 * Connects minicard events to the guide fragment. A card click removes the map item of the card's
 * Poi. Selecting a Poi opens its content and logs its ficha. Selecting by id looks the Poi up in
 * the repository and moves the map to it.
 */
package com.meldetec.rutando.intro.JGView_04;

import com.meldetec.rutando.intro.JGUtilManager.LogManager;
import com.meldetec.rutando.intro.JGView_00.PoiMinicardListenerAdapter;
import com.meldetec.rutando.intro.JGView_00.PoiMinicardView;
import com.meldetec.rutando.jg.content2.Poi;

class MinicardActionListener extends PoiMinicardListenerAdapter {
  final GuideFragment host;

  /**
   * Constructor
   */
  MinicardActionListener(GuideFragment item) {
    host = item;
  }

  @Override
  public void onCardClick(PoiMinicardView card) {
    if (host.mapView != null)
      host.mapView.removeItem(GuideFragment.doGetMapItem(host, card.getPoi()));
  }

  @Override
  public void onPoiSelect(PoiMinicardView card, Poi poi) {
    GuideFragment.doOpenPoiContent(host, poi);
    // A null Poi is logged with an empty string instead of its ficha.
    LogManager.logWithData(34, poi != null ? poi.getFicha() : "");
  }

  @Override
  public void onPoiIdSelect(PoiMinicardView card, String poiId) {
    GuideFragment.doMoveToPoi(host, host.poiRepository.getPoi(poiId));
  }
}
