/*
 * Moves the gallery to the image whose index is stored in the clicked indicator's tag.
 */
package com.meldetec.rutando.intro;

import android.view.View;

import com.meldetec.rutando.intro.JGUtilManager.LogManager;

class IndicatorClickListener implements View.OnClickListener {
    final GalleryActivity owner;

    IndicatorClickListener(GalleryActivity parent) {
        owner = parent;
    }

    @Override
    public void onClick(View view) {
        int i = (Integer) view.getTag();
        // A click on the current image does nothing; a higher index slides in from the right.
        if (i != owner.currentIndex) {
            owner.setSlideDirection(i > owner.currentIndex);
            owner.showImage(i);
            LogManager.logWithData(66, String.valueOf(i));
        }
    }
}
