/*
 * When clicked, moves a minicard back to the previous item of its navigation list, wrapping from
 * the first item to the last.
 */
package com.meldetec.rutando.intro.JGView_00;

import android.view.View;

class PreviousCardListener implements View.OnClickListener {
  final PoiMinicardView card;

  /**
   * @param item  View
   */
  PreviousCardListener(PoiMinicardView item) {
    card = item;
  }

  /**
   * Se llama cuando se hace clic
   */
  @Override
  public void onClick(View v) {
    if (card.navigationList != null) {
      int count = card.navigationList.size();
      // Adding count keeps the remainder non-negative: with 4 items at index 0, (0-1+4)%4 = 3. An
      // empty list passes -1.
      int index = count > 0 ? (Math.max(card.navigationIndex, 0) - 1 + count) % count : -1;
      card.selectNavigationItem(index);
    }
  }
}
