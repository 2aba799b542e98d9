/*
 * Moves the links gallery to the item whose index is stored in the clicked indicator button's tag,
 * skipping the call when that index is already selected.
 */
package com.meldetec.rutando.jg.guide;

import android.view.View;

class SelectClickListener implements View.OnClickListener {

    final GuideFragmentBase owner;

    SelectClickListener(GuideFragmentBase fragment) {
        owner = fragment;
    }

    @Override
    public void onClick(View v) {
        int buttonIndex = (int) v.getTag();
        if (buttonIndex != owner.selectedIndex) {
            owner.linksGallery.showItem(buttonIndex, true);
        }
    }
}
