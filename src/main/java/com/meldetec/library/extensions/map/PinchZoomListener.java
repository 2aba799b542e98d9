package com.meldetec.library.extensions.map;

import android.graphics.PointF;
import android.view.ScaleGestureDetector;

import com.meldetec.library.extensions.geometry.Point;

class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    final JGMapView view;

    private Point anchor = new Point(0.0, 0.0);
    private PointF focusPoint = new PointF();

    PinchZoomListener(JGMapView view) {
        this.view = view;
    }

    private void handleScale(ScaleGestureDetector detector) {
        if (detector.isInProgress()) {

            // Boosts the gesture's step by screen density, e.g. a step of 1.1 at density 2 gives
            // 1.2 and 0.9 gives 0.8.
            double factor = (detector.getScaleFactor() - 1) * view.renderer.getDensity() + 1;
            // The floor keeps the factor positive, so dividing the resolution never flips its sign
            // or divides by zero.
            if (factor < 0.00001) factor = 0.00001;
            // Focus is in pixels; dividing by density gives the units the coords expect. The
            // anchor is the map point under the focus before the zoom.
            focusPoint.set(detector.getFocusX() / view.renderer.getDensity(), detector.getFocusY() / view.renderer.getDensity());
            view.coords.screenToMap(focusPoint, anchor);
            view.coords.setResolution(view.coords.getResolution() / factor);

            //if center pinned, just zoom into center, and avoid calculate the anchor to center
            if (!view.coords.isCenterPinned()) {
                // Moving the center toward the finger by 1/factor keeps the map point under the
                // focus in place while zooming.
                anchor.x += (view.coords.getCenter().x - anchor.x) / factor;
                anchor.y += (view.coords.getCenter().y - anchor.y) / factor;
                view.coords.setCenter(anchor);
            }
            view.redraw(true);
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
