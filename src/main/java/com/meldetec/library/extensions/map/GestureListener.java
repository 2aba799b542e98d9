/*
 * Turns touch gestures on the map view into map actions: a tap can clear the selection, a drag or
 * fling moves the center, a double tap zooms in, and a long press reports a geographic location.
 * Each handler first checks the view's feature flags. Screen pixel values are divided by the
 * renderer density before they reach the coords or the renderer.
 */
package com.meldetec.library.extensions.map;

import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;

class GestureListener extends GestureDetector.SimpleOnGestureListener {
    final JGMapView mapView;

    GestureListener(JGMapView view) {
        this.mapView = view;
    }

    @Override
    public boolean onSingleTapConfirmed(final MotionEvent e) {

        // Clearing on a tap happens only when deselectOnTouchOutside is set, and only if the tap
        // hit no object.
        boolean clear = mapView.deselectOnTouchOutside;

        // a tap on a touchable object keeps the current state
        if (mapView.canTouchObjects && mapView.renderer.pickOverlay(new PointF(e.getX() / mapView.renderer.getDensity(),
                e.getY() / mapView.renderer.getDensity())) != null) {
            clear = false;
        }
        if (clear) {
            mapView.clearItems(false);
            mapView.redraw(false);
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Scroll distances are pixel deltas between events, and dividing them by density converts
        // them for the coords. A pinned center ignores drags.
        if (mapView.touchMovementEnabled && !mapView.coords.isCenterPinned()) {
            mapView.coords.setCenterFromScreen(distanceX / mapView.renderer.getDensity(), distanceY / mapView.renderer.getDensity());
            mapView.redraw(true);
        }
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        if (mapView.touchMovementEnabled && !mapView.coords.isCenterPinned()) {
            // The velocity is passed to scrollBy2 in the same density-scaled units. finishMovement
            // then ends the gesture with a null move-finished listener.
            mapView.scrollBy2(velocityX / mapView.renderer.getDensity(), velocityY / mapView.renderer.getDensity());
            mapView.finishMovement(true, false, null);
        }
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // Zooms in one level, animated, when double touch is enabled.
        if (mapView.doubleTouchEnabled) {
            mapView.zoomTo(mapView.getZoom() + 1, 1);
            return true;
        }
        // Returning false leaves the double tap unhandled when the feature is off.
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (mapView.longTapEnabled) {
            // The long-press point is reported only if a listener is set, after toGeo converts it
            // to geographic coordinates.
            if (mapView.listener != null) {
                mapView.listener.onLocationChanged(mapView.renderer.toGeo(
                        new PointF(e.getX() / mapView.renderer.getDensity(),
                                e.getY() / mapView.renderer.getDensity())));
            }
        }
        super.onLongPress(e);

    }
}
