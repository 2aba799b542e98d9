/*
 * When the resource listener reports onUnloaded, sets the card's thumbnail view from its bound
 * item, and does nothing once no item is bound.
 */
package com.meldetec.rutando.visita_siguenza.cards;

import com.meldetec.rutando.jg.resource2.ResourceListenerAdapter;

class ThumbnailBinder extends ResourceListenerAdapter {
    final GuideCardHolder card;

    ThumbnailBinder(GuideCardHolder holder) {
        card = holder;
    }

    @Override
    public void onUnloaded(Object target, int sizeStatus) {
        if (card.item != null) {
            card.thumbView.setImageDrawable(card.item.getThumbnail());
        }
    }
}
