/*
 * Stores ProjectManager's enabled flag as the card's connectivity and rebuilds the card from its
 * item's state, so the offline text appears or clears as connectivity changes.
 */
package com.meldetec.rutando.visita_siguenza.cards;

import com.meldetec.rutando.jg.download.DownloadObserverAdapter;
import com.meldetec.rutando.jg.download.ProjectManager;

class OfflineStateHandler extends DownloadObserverAdapter {
    final GuideCardHolder card;

    OfflineStateHandler(GuideCardHolder holder) {
        card = holder;
    }

    @Override
    public void onEnabled(ProjectManager manager, boolean isEnabled) {
        card.connected = isEnabled;
        if (card.item != null) {
            card.downloadHandler.onRangeChanged(card.item, card.item.getState(), 0);
        }
    }
}
