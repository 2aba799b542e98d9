package com.meldetec.rutando.intro;

import com.meldetec.rutando.intro.Global.ContentIds;

/**
 * Reads content ids from the owner's current state. The guide id is 0 when no guide is set.
 */
class PositionProvider implements ContentIds {
    final IntroActivity owner;

    PositionProvider(IntroActivity owner) {
        this.owner = owner;
    }

    @Override
    public int getProgramId() {
        return owner.pageCount;
    }

    @Override
    public int getPackageId() {
        return owner.pageOffset;
    }

    @Override
    public int getGuideId() {
        return owner.currentGuide != null ? (int)owner.currentGuide.getDownloadCode() : 0;
    }
}
