/*
 * Callbacks a guide card holder raises when it is deselected, checked or unchecked, or when one of
 * its links is pressed.
 */
package com.meldetec.rutando.jg.guide;

import com.meldetec.rutando.visita_siguenza.cards.GuideCardHolder;

/**
 * Model for callbacks to GuideListCallback.
 */
public interface GuideItemCallback {
    void onGuideDeselected(GuideCardHolder holder);
    void onGuideChecked(GuideCardHolder holder, boolean checked);
    void onLinkClicked(GuideCardHolder holder, int which);
}
