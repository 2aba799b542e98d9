/*
 * Fits the drawable into the view with a base matrix, keeps the pinch zoom and the drag in a
 * second matrix, and shows their product as the image matrix. Pinches reach the
 * ScaleGestureDetector listener and drags reach onTouchEvent; both end in applyMatrix, which
 * centres or clamps the image and writes that correction back into the zoom matrix, so the next
 * gesture starts from the corrected place. resetZoom rebuilds the base from the drawable and view
 * sizes whenever either one changes.
 */
package com.meldetec.library.extensions;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * ImageView whose image fits the view and can be zoomed with two fingers (1x to 4x) and dragged
 * while zoomed. The image never leaves the view's edges.
 */
public class JGTouchImageView extends AppCompatImageView {
    private static final float MAX_ZOOM = 4f;

    /**
     * Fit-and-centre mapping from drawable pixels to view pixels; identity until both sizes are
     * known.
     */
    private final Matrix baseMatrix = new Matrix();
    /**
     * Zoom and pan in view coordinates, applied after baseMatrix; zoom holds its scale factor.
     */
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final RectF bounds = new RectF();
    private ScaleGestureDetector scaleDetector;
    private float zoom = 1f;
    private float lastX;
    private float lastY;
    private int pointerId = MotionEvent.INVALID_POINTER_ID;

    public JGTouchImageView(Context context) {
        super(context);
        init(context);
    }

    public JGTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public JGTouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the step so zoom stays within 1 to MAX_ZOOM: at zoom 3.5 a factor of 1.5
                // becomes min(1.5, 4/3.5 ≈ 1.14), giving 4; at zoom 1.2 a factor of 0.5 becomes
                // 1/1.2 ≈ 0.83, giving 1.
                float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / zoom));
                zoom *= factor;
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The superclass constructor sets android:src before the fields here exist.
        if (zoomMatrix != null) resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    /** Back to the whole image fitted and centred in the view. */
    public void resetZoom() {
        zoom = 1f;
        zoomMatrix.reset();
        baseMatrix.reset();
        Drawable d = getDrawable();
        // A drawable with no intrinsic size, or a view not yet laid out, leaves the base as
        // identity.
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && getWidth() > 0 && getHeight() > 0) {
            baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    public float getZoom() {
        return zoom;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pointerId = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                int index = event.findPointerIndex(pointerId);
                if (index >= 0) {
                    // Drags only while zoomed and not pinching, but lastX and lastY are still
                    // updated, so the image does not jump when a pinch ends.
                    if (!scaleDetector.isInProgress() && zoom > 1f) {
                        zoomMatrix.postTranslate(event.getX(index) - lastX, event.getY(index) - lastY);
                        applyMatrix();
                    }
                    lastX = event.getX(index);
                    lastY = event.getY(index);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                int up = event.getActionIndex();
                if (event.getPointerId(up) == pointerId) {
                    // When the tracked finger lifts, the drag moves to another finger still down
                    // (index 1 if index 0 lifted, else 0), with its position as the new start.
                    int other = up == 0 ? 1 : 0;
                    pointerId = event.getPointerId(other);
                    lastX = event.getX(other);
                    lastY = event.getY(other);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pointerId = MotionEvent.INVALID_POINTER_ID;
                break;
        }
        // A zoomed image keeps the gesture from the parent pager.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(zoom > 1f);
        // Claims every event so the rest of the gesture keeps coming to this view.
        return true;
    }

    // Keeps the image over the view: centred where it is smaller, no gap at an edge where larger.
    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        Drawable d = getDrawable();
        if (d != null) {
            bounds.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            drawMatrix.mapRect(bounds);
            float dx = offset(bounds.left, bounds.right, getWidth());
            float dy = offset(bounds.top, bounds.bottom, getHeight());
            // The correction also goes into zoomMatrix; without it the next gesture would start
            // from the unclamped place.
            zoomMatrix.postTranslate(dx, dy);
            drawMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(drawMatrix);
    }

    /**
     * Shift along one axis: a span of 10..70 in a size of 100 fits, so it returns 20 and centres
     * it at 30..80; 30..230 returns -30 to close the gap at the start; -150..50 returns 50 to
     * close the gap at the end.
     */
    private static float offset(float start, float end, int size) {
        if (end - start <= size) return (size - (end - start)) / 2f - start;
        if (start > 0) return -start;
        if (end < size) return size - end;
        return 0;
    }
}
