/*
 * Forwards each click to the card's listener: a click on the card's root view reports leftAction,
 * and a click on any other view, such as the delete button, reports rightAction.
 */
package com.meldetec.rutando.visita_siguenza.cards;

import android.view.View;

class ActionClickListener implements View.OnClickListener {
    final GuideCardHolder card;

    ActionClickListener(GuideCardHolder holder) {
        card = holder;
    }

    @Override
    public void onClick(View v) {
        if (card.listener != null) {
            card.listener.onLinkClicked(card, card.itemView.equals(v) ? card.leftAction : card.rightAction);
        }
    }
}
