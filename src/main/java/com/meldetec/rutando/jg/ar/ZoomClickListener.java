/*
 * Steps to the next or previous panorama, showing the loading indicator first.
 */
package com.meldetec.rutando.jg.ar;

import android.view.View;

import com.meldetec.rutando.intro.JGUtilManager.LogManager;

class ZoomClickListener implements View.OnClickListener {
    final ArScreen owner;

    ZoomClickListener(ArScreen owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        owner.showLoading();
        // nextButton adds one and any other view subtracts one: from index 3 this gives 4 or 2.
        owner.showPanorama(owner.panoIndex + (view == owner.nextButton ? +1 : -1), null);
        LogManager.log(view == owner.nextButton ? 56 : 57);
    }
}
