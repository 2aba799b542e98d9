/*
 * Turns guide card events into selection state and callbacks on the owning GuideLinkAdapter. A
 * card's position is read from the item view tag set in onBindViewHolder. selectedGuide records at
 * most one open guide, with -1 meaning none.
 */
package com.meldetec.rutando.jg.guide;

import com.meldetec.rutando.visita_siguenza.cards.GuideCardHolder;

/**
 * Contains callback methods for GuideItem actions (Deleted, Selected, Clicked).
 */
class GuideItemHandler implements GuideItemCallback {

    final GuideLinkAdapter owner;

    GuideItemHandler(GuideLinkAdapter adapter) {
        owner = adapter;
    }

    @Override
    public void onGuideDeselected(GuideCardHolder holder) {
        int holderPos = (int) holder.itemView.getTag();
        // Example: guide 2 is open and card 5 reports a deselect; the listener closes position 2
        // and selectedGuide becomes -1. Nothing happens if the card is itself the selected one or
        // if no guide is selected.
        if (holderPos != owner.selectedGuide && owner.selectedGuide >= 0) {
            // Another guide item was opened: close the previously selected one
            if (owner.listener != null) {
                owner.listener.onGuideStateChanged(owner, owner.selectedGuide, false);
            }
            owner.selectedGuide = -1;
        }
    }

    @Override
    public void onGuideChecked(GuideCardHolder holder, boolean checked) {
        int pos = (int) holder.itemView.getTag();
        // Unchecking any card clears the selection, even if another card was recorded as selected.
        owner.selectedGuide = checked ? pos : -1;
    }

    @Override
    public void onLinkClicked(GuideCardHolder holder, int which) {
        if (owner.listener != null) {
            // The link index `which` is passed unchanged as the action id that GuideActionHandler
            // switches on.
            owner.listener.onGuideItemAction(
                    owner, owner.guideItems.get((int)holder.itemView.getTag()), which);
        }
    }
}
