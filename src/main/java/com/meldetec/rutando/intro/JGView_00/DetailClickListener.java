package com.meldetec.rutando.intro.JGView_00;

import android.view.View;

/**
 * Reports a click on the card's detail area to the listener. It does nothing when no listener is
 * set.
 */
class DetailClickListener implements View.OnClickListener {
  final PoiMinicardView card;

  /**
   * @param item  View
   */
  DetailClickListener(PoiMinicardView item) {
    card = item;
  }

  /**
   * Se llama cuando se hace clic
   */
  @Override
  public void onClick(View v) {
    if (card.listener != null)
      card.listener.onCardClick(card);
  }
}
