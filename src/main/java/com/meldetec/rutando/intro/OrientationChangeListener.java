/*
 * Buckets orientation sensor angles into four quarter-turn positions and acts only when the
 * position changes. The upright position is 0 when BitmapManager's isNaturalOrientation returns
 * true and 1 otherwise. Reaching it calls onPressEnter(null) if the owner is navigating, and any
 * other position sets navigating.
 */
package com.meldetec.rutando.intro;

import android.content.Context;
import android.view.OrientationEventListener;

import com.meldetec.rutando.intro.JGUtilManager.BitmapManager;

class OrientationChangeListener extends OrientationEventListener {
    final IntroActivity owner;
	private int lastOrientation = -1;

	OrientationChangeListener(IntroActivity owner, Context context, int rate) {
        super(context, rate);
        this.owner = owner;
	}

	@Override
	public void onOrientationChanged(int orientation) {
		if (orientation == ORIENTATION_UNKNOWN) return;
        int newOrientation;
        // First reading snaps to the nearest quadrant; later ones only change inside narrow bands
        if (lastOrientation == -1) {
            // Rounds to the nearest multiple of 90, e.g. 130 gives 175/90 = 1, and 350 gives
            // 395/90 = 4, which %4 turns into 0.
            newOrientation = ((orientation + 45) / 90) % 4;
        } else {
            if ((orientation < 20) || (orientation > 340)) {
                newOrientation = 0;
            } else if ((orientation > 70) && (orientation < 110)){
                newOrientation = 1;
            } else if ((orientation > 160) && (orientation < 200)){
                newOrientation = 2;
            } else if ((orientation > 250) && (orientation < 290)){
                newOrientation = 3;
            } else return;
        }
        if (newOrientation != lastOrientation) {
            lastOrientation = newOrientation;
            boolean natural = BitmapManager.getInstance().isNaturalOrientation(owner.getApplicationContext());
            if ((natural && (newOrientation == 0)) || (!natural && (newOrientation == 1))) {
                if (owner.navigating) owner.onPressEnter(null);
            } else {
                owner.navigating = true;
            }
        }
	}

}
