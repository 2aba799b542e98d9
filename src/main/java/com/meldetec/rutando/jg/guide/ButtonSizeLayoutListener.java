/*
 * Resizes the fragment's indicator buttons so that their combined width fits the indicator layout.
 * It listens to every global layout pass but does work only when the layout's width has changed.
 */
package com.meldetec.rutando.jg.guide;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;

/**
 * This OnGlobalLayoutListener adjusts the size of the indicator buttons
 * to make them fit to the grid.
 */
class ButtonSizeLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final GuideFragmentBase owner;

    /**
     * This is the width used for the last resize. It starts at 0, so the first layout pass with a
     * non-zero width triggers a resize.
     */
    private int lastWidth;

    ButtonSizeLayoutListener(GuideFragmentBase fragment) {
        owner = fragment;
        lastWidth = 0;
    }

    @Override
    public void onGlobalLayout() {
        if (owner.indicatorLayout.getWidth() != lastWidth) {
            lastWidth = owner.indicatorLayout.getWidth();
            // Example: a 600 px wide layout with 4 links gives 150 px per button, which is then
            // lowered to circleMaxSize if that is smaller.
            int size = lastWidth / owner.linkCount;
            if (size > owner.circleMaxSize) size = owner.circleMaxSize;
            for (ImageButton b : owner.indicatorButtons) {
                ViewGroup.LayoutParams p = b.getLayoutParams();
                p.width = size;
                b.setLayoutParams(p);
            }
        }
    }
}
