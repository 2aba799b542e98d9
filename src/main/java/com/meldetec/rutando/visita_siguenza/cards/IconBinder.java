/*
 * When the resource listener reports onUnloaded, sets the holder's image from its bound item, and
 * does nothing once no item is bound.
 */
package com.meldetec.rutando.visita_siguenza.cards;

import com.meldetec.rutando.jg.resource2.ResourceListenerAdapter;

class IconBinder extends ResourceListenerAdapter {
    final LinkViewHolder card;

    IconBinder(LinkViewHolder holder) {
        card = holder;
    }

    @Override
    public void onUnloaded(Object target, int sizeStatus) {
        if (card.item != null) {
            card.image.setImageDrawable(card.item.getImage());
        }
    }
}
