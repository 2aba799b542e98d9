/*
 * Reacts to the pending-guide card, where only the cancel link does anything: it opens a
 * confirmation dialog that gets a CancelConfirmListener.
 */
package com.meldetec.rutando.jg.guide2;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.rutando.jg.guide.GuideItemCallback;
import com.meldetec.rutando.visita_siguenza.cards.GuideCardHolder;

class GuideCancelListener implements GuideItemCallback {
    final GuidePendingFragment fragment;

    GuideCancelListener(GuidePendingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLinkClicked(GuideCardHolder holder, int jgLinkType) {
        // 11: cancel link of the guide card
        if (jgLinkType == 11 && !fragment.cancelledIds.contains(fragment.guide.getId())) {
            // The text key depends on whether the guide has new data, and the placeholder
            // "$[guide]" is paired with the guide's toString().
            JGTextManager.getInstance().showTokenConfirm(
                    fragment.guide.hasNewData() ? "alert_upd_cancel" : "alert_down_cancel",
                    new CancelConfirmListener(this), null, fragment.getActivity(), new String[]{"$[guide]", fragment.guide.toString()});
        }
    }

    /**
     * Checking and deselecting the card need no action on this page.
     */
    @Override
    public void onGuideChecked(GuideCardHolder holder, boolean selected) {

    }

    @Override
    public void onGuideDeselected(GuideCardHolder holder) {

    }
}
