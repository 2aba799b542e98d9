/*
 * Opens the content of the Poi shown in a clicked PoiInfoView and logs its id. Clicks on any other
 * view are ignored.
 */
package com.meldetec.rutando.intro.JGView_04;

import android.view.View;

import com.meldetec.rutando.intro.JGUtilManager.LogManager;
import com.meldetec.rutando.visita_siguenza.poi.PoiInfoView;

class MinicardItemClickListener implements View.OnClickListener {
  final GuideFragment host;

  /**
   * Constructor
   */
  MinicardItemClickListener(GuideFragment item) {
    host = item;
  }

  /**
   * @param v View
   */
  @Override
  public void onClick(View v) {
    // The instanceof check guards both casts below.
    if (v instanceof PoiInfoView) {
      GuideFragment.doOpenPoiContent(host, ((PoiInfoView) v).getItem());
      LogManager.logWithData(33, ((PoiInfoView) v).getItem().getId());
    }
  }
}
