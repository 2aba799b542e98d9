package com.meldetec.rutando.intro.JGView_00;

import com.meldetec.rutando.jg.content2.Poi;

/**
 * Callbacks raised by a PoiMinicardView.
 */
public interface PoiMinicardListener {
  /**
   * Este evento se genera al hacer clic sobre la tarjeta
   * @param card PoiMinicardView
   */
  void onCardClick(PoiMinicardView card);

  /**
   * Este evento se genera al seleccionar un "Poi"
   * @param card PoiMinicardView
   * @param poi Poi
   */
  void onPoiSelect(PoiMinicardView card, Poi poi);

  /**
   * Este evento se genera al seleccionar un "Poi" por su "id"
   * @param card PoiMinicardView
   * @param poiId String
   */
  void onPoiIdSelect(PoiMinicardView card, String poiId);
}
