package com.meldetec.rutando.intro.JGView_00;

import android.view.View;

/**
 * Forwards a click on the card to its listener as a poi selection. It does nothing unless both a
 * listener and a poi are set.
 */
class CardClickListener implements View.OnClickListener {
  final PoiMinicardView card;

  /**
   * @param item  View
   */
  CardClickListener(PoiMinicardView item) {
    card = item;
  }

  /**
   * Se llama cuando se hace clic
   */
  @Override
  public void onClick(View v) {
    // Both checks are needed: onPoiSelect receives card.poi, so a null poi is never reported.
    if (card.listener != null && card.poi != null)
      card.listener.onPoiSelect(card, card.poi);
  }
}
