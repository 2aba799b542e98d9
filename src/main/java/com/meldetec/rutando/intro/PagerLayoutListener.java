/*
 * Sizes the help screen's indicator buttons once the row has a width. The width is split evenly
 * per page and capped at HelpActivity.buttonWidth, then the listener removes itself.
 */
package com.meldetec.rutando.intro;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;

import com.meldetec.library.extensions.ViewUtils;

class PagerLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final HelpActivity owner;

    PagerLayoutListener(HelpActivity parent) {
        owner = parent;
    }

    @Override
    public void onGlobalLayout() {
        // A zero width means layout has not happened yet, so the listener waits for a later pass.
        // For example, 400 px over 5 pages gives 80, or buttonWidth if that is smaller.
        if (owner.indicatorLayout.getWidth() > 0) {
            int s = owner.indicatorLayout.getWidth() / owner.itemCount;
            if (s > HelpActivity.buttonWidth) s = HelpActivity.buttonWidth;
            for (ImageButton indBtn : owner.indicatorButtons) {
                ViewGroup.LayoutParams pms = indBtn.getLayoutParams();
                pms.width = s;
                indBtn.setLayoutParams(pms);
            }
            // El ajuste solo se hace una vez
            ViewUtils.removeLayoutListener(owner.indicatorLayout, owner.layoutListener);
        }
    }
}
