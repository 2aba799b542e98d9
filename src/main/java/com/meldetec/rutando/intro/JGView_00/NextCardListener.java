/*
 * When clicked, moves a minicard to the next item of its navigation list, wrapping from the last
 * item to the first.
 */
package com.meldetec.rutando.intro.JGView_00;

import android.view.View;

class NextCardListener implements View.OnClickListener {
  final PoiMinicardView card;

  /**
   * @param item  View
   */
  NextCardListener(PoiMinicardView item) {
    card = item;
  }

  /**
   * Se llama cuando se hace clic
   */
  @Override
  public void onClick(View v) {
    if (card.navigationList != null) {
      int count = card.navigationList.size();
      // With 4 items at index 3, (3+1)%4 = 0 wraps to the first. A negative index counts as 0 and
      // gives 1. An empty list passes -1.
      int index = count > 0 ? (Math.max(card.navigationIndex, 0) + 1) % count : -1;
      card.selectNavigationItem(index);
    }
  }
}
