/*
 * Gesture listener that keeps a card fragment's distance display and destination in step with the
 * gesture controller. Position updates refresh the distance label and store the new destination.
 * Mode changes swap the geo and distance labels and clear the destination once loading ends.
 */
package com.meldetec.rutando.intro.JGView_05;

import android.view.View;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.geometry.LatLng;
import com.meldetec.rutando.intro.JGUtilManager.GestureController;
import com.meldetec.rutando.intro.JGUtilManager.GestureListener;

class CardLoadCallback extends GestureListener {
    final CardFragment2 fragment;

    CardLoadCallback(CardFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPositionChanged(GestureController gestureController, LatLng latLng, float v) {
        // The distance is measured from fragment.currentLocation, which must be set before
        // positions arrive, and is inserted into distanceFormat.
        ViewUtils.setText(fragment.distanceLabel,
                String.format(fragment.distanceFormat,
                        JGTextManager.getInstance().formatDistance((float) fragment.currentLocation.distanceTo(latLng))));
        // Writes to destination lock the fragment object, the same monitor that onModeChanged
        // uses.
        synchronized (fragment) {
            fragment.destination = latLng;
        }
    }

    @Override
    public void onModeChanged(GestureController gestureController, boolean dirty, boolean loading) {
        // While loading, the distance label shows and the geo label is gone; otherwise the
        // reverse.
        ViewUtils.setVisibility(fragment.geoLabel, loading?View.GONE:View.VISIBLE);
        ViewUtils.setVisibility(fragment.distanceLabel, loading?View.VISIBLE:View.GONE);
        synchronized (fragment) {
            if (!loading) fragment.destination = null;
        }
    }
}
