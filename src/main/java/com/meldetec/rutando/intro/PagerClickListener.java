/*
 * Moves the help screen to the page index stored in the clicked button's tag.
 */
package com.meldetec.rutando.intro;

import android.view.View;

import com.meldetec.rutando.intro.JGUtilManager.LogManager;

class PagerClickListener implements View.OnClickListener {
    final HelpActivity owner;

    PagerClickListener(HelpActivity instance) {
        owner = instance;
    }

    @Override
    public void onClick(View view) {
        int i = (Integer) view.getTag();
        // The current page is ignored; a higher index animates forward, and the chosen page is
        // logged.
        if (i != owner.currentIndex) {
            owner.setAnimationDirection(i > owner.currentIndex);
            owner.showPage(i);
            LogManager.logWithData(64, String.valueOf(i));
        }
    }
}
