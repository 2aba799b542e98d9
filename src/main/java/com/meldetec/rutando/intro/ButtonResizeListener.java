/*
 * Keeps the gallery's indicator buttons sized to the indicator row: after a layout pass that
 * changed the row width, the width is split evenly among the buttons and capped at the owner's
 * maximum circle size.
 */
package com.meldetec.rutando.intro;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;

class ButtonResizeListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final GalleryActivity owner;
    private int lastWidth;

    ButtonResizeListener(GalleryActivity parent) {
        owner = parent;
        lastWidth = 0;
    }

    @Override
    public void onGlobalLayout() {
        // Reparto del ancho del indicador entre los botones, con el tamaño máximo como límite
        if (owner.indicatorLayout.getWidth() != lastWidth) {
            lastWidth = owner.indicatorLayout.getWidth();
            int s = lastWidth / owner.itemCount;
            if (s > owner.maxCircleSize) s = owner.maxCircleSize;
            for (ImageButton indBtn : owner.indicatorButtons) {
                ViewGroup.LayoutParams pms = indBtn.getLayoutParams();
                pms.width = s;
                indBtn.setLayoutParams(pms);
            }
        }
    }
}
