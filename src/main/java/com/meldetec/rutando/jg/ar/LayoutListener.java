/*
 * Widens the minicard to its maximum width on wide screens after a layout pass, then unregisters
 * itself.
 */
package com.meldetec.rutando.jg.ar;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.intro.JGUtilManager.BitmapManager;

class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ArScreen owner;

    LayoutListener(ArScreen owner) {
        this.owner = owner;
    }

    @Override
    public void onGlobalLayout() {
        // Both widths are in dp and scaled by density: with density 2 and a threshold of 300, a
        // parent wider than 600 px sets the card to density times minicardMaxWidth.
        if (((View) owner.activeMinicard.getParent()).getWidth() > BitmapManager.getInstance().getDensity() * owner.minicardThresholdWidth) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) owner.activeMinicard.getLayoutParams();
            params.width = (int) (BitmapManager.getInstance().getDensity() * owner.minicardMaxWidth);
            owner.activeMinicard.setLayoutParams(params);
        }
        // Removing itself keeps this to a single run.
        ViewUtils.removeOnGlobalLayoutListener(owner.minicardView, this);
    }
}
