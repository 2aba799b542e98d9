package com.meldetec.rutando.intro;

import android.content.Context;
import android.view.OrientationEventListener;

import com.meldetec.rutando.intro.JGUtilManager.BitmapManager;

/**
 * @class RotationListener
 * 
 * @brief Handles orientation changes
 * 
 */
class RotationListener extends OrientationEventListener {
	private final JGMainActivity activity;

    /**
     * Last value processed
     */
    private int lastRotation = -1;

    /**
     * Whether natural orientation is portrait
     */
    private boolean portraitFirst;

    /**
	 * Initializes parent object and caches current natural orientation value
     */
    RotationListener(JGMainActivity activity, Context context, int rate) {
           super(context, rate);
           this.activity = activity;
           portraitFirst = BitmapManager.getInstance().isNaturalOrientation(activity.getApplicationContext());
	}
	
	/**
	 * Reacts on rotation changes, and goes back to main page when the screen
	 * turns away from its natural orientation.
	 */
	@Override
	public void onOrientationChanged(int orientation) {
		// The orientation is unknown e.g. when the device lies flat.
		if(orientation == ORIENTATION_UNKNOWN)
			return;
		int rotation;
		if (lastRotation == -1) {
			// The first reading snaps to the nearest quarter turn, e.g. 100 gives 1 and 350 gives
			// 0.
			rotation = (((orientation + 45) / 90) % 4);
		} else if ((orientation < 20) || (orientation > 340)) {
			rotation = 0;
		} else if ((orientation > 70) && (orientation < 110)) {
			rotation = 1;
		} else if ((orientation > 160) && (orientation < 200)) {
			rotation = 2;
		} else if ((orientation > 250) && (orientation < 290)) {
			rotation = 3;
		} else {
			return;
		}
		if (rotation != lastRotation) {
			lastRotation = rotation;
			// A quarter-turn off the natural orientation leads back to the home page, but only
			// once created and enabled. Any other new rotation marks the activity as created.
			if ((portraitFirst && ((rotation == 1) || (rotation == 3)))
					|| (!portraitFirst && ((rotation == 2) || (rotation == 0)))) {
				if (activity.created && activity.orientationEnabled) {
					activity.goBackIfHome();
				}
			} else {
				activity.created = true;
			}
		}
	}
}
