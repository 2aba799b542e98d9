/*
 * Zooms the AR view by pinching: each scale factor reported by the detector multiplies the
 * renderer's current zoom, and the view's fast timer is switched on.
 */
package com.meldetec.library.extensions.augmented;

import android.view.ScaleGestureDetector;

/**
 * Scale gesture listener that zooms the AR view.
 */
class ARScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    final JGARView view;

    ARScaleListener(JGARView view) {
        this.view = view;
    }

    /**
     * Begin, scale and end all come here, but zoom changes only while the detector reports a
     * gesture in progress. For example, zoom 2 with factor 1.1 becomes 2.2.
     */
    private void handleScale(ScaleGestureDetector detector) {
        if (detector.isInProgress()) {
            view.setZoom(view.renderer.getZoom() * detector.getScaleFactor(), true);
            view.fastTimerOn(true);
        }
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        handleScale(detector);
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        handleScale(detector);
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        handleScale(detector);
    }
}
