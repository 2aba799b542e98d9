package com.meldetec.library.extensions.map;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.meldetec.library.extensions.BitmapFilter;
import com.meldetec.library.extensions.animation.DoubleAnimator;
import com.meldetec.library.extensions.geometry.Point;
import com.meldetec.library.extensions.map.items.MapAnimation;
import com.meldetec.library.extensions.map.items.MapItem;
import com.meldetec.library.extensions.map.items.MapLink;
import com.meldetec.library.extensions.map.sprite.AnimatedMarker;
import com.meldetec.library.extensions.map.tile.Overlay;

import java.util.ArrayList;

/**
 * A map view rendered with OpenGL ES.
 */
public class JGMapView extends RelativeLayout implements MapRendererListener {

    /**
     * Interface definition for a callback to be notified when the map has finished moving.
     */
    public interface OnMoveFinishedListener {
        /**
         * Called when the MapView has finished moving.
         * @param mapController the view that was moved
         * @param result true if the move completed, false if it was interrupted
         */
        void onFinished(JGMapView mapController, boolean result);
    }

    GLSurfaceView glView;
    MapController coords;
    MapRenderer renderer;
    MapEventListener listener;
    boolean canTouchObjects;

    private final ScaleGestureDetector.OnScaleGestureListener scaleListener = new PinchZoomListener(this);
    private final GestureDetector.OnGestureListener gestureListener = new GestureListener(this);
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private DoubleAnimator centerXAnimator;
    private DoubleAnimator centerYAnimator;
    private DoubleAnimator rotationAnimator;

    private Point cachedCenter = null;
    private double cachedZoom = 0;
    private Point targetCenter;
    private double targetZoom;
    private OnMoveFinishedListener pendingCallback;
    private boolean animating;
    private boolean panning;
    private boolean zooming;

    boolean touchMovementEnabled;
    boolean longTapEnabled;
    boolean doubleTouchEnabled;
    boolean deselectOnTouchOutside;

    private boolean multipleSelection;
    private boolean rendering;
    private RectF visibleArea;
    private Rect visibleMargins;
    // Selected items and their info views, kept at matching indexes.
    private ArrayList<MapItem> selectedItems;
    private ArrayList<MapAnimation> selectedGroups;
    private int defaultDrawMode;

    public JGMapView(Context context) {
        super(context);
        initialize(context, null);
    }

    public JGMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public JGMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    final void clearItems(boolean redraw) {
        // Each deselected item is unlocked and reported through onItemTap. Each info view is
        // re-enabled for animation and then detached.
        if (selectedItems.size() > 0) {
            for (MapItem item : selectedItems) {
                item.setLocked(false);
                if (listener != null) listener.onItemTap(this, item);
            }
            for (MapAnimation item : selectedGroups) {
                item.setAnimated(true);
                item.removeFrom(this);
            }

            selectedItems.clear();
            selectedGroups.clear();
            if (redraw) redraw(false);
        }
    }

    // Runs before the view is moved; currently does nothing.
    private void prepareMove() {
    }

    final void redraw(boolean checkPanAndZoom) {
        // With true, any running pan or zoom is cancelled and its callback gets false.
        if (checkPanAndZoom) stopAnimations();

        // While rendering is stopped, redraws are dropped and pending zoom is not applied.
        if (rendering) {
            renderer.applyPendingZoom();
            glView.requestRender();
        }
    }

    private void updateItemPositions() {
        if (selectedGroups.size() > 0) {
            PointF center = new PointF();
            for (MapAnimation item : selectedGroups) {
                renderer.toScreenWithScale(item.getGeoCenter(), center);
                item.positionAt(center);
            }
        }
    }

    /**
     * Posts the callback to the renderer's handler and clears it, so each callback is reported at
     * most once.
     */
    private void runPendingCallback(boolean succeded) {
        if (pendingCallback != null) {
            renderer.getHandler().post(new MapRunnable(this, pendingCallback, succeded));
            pendingCallback = null;
        }
    }

    /**
     * Advances the pan and zoom animators to the given time inside one batch. Note that
     * rotationAnimator animates the resolution, not the rotation.
     */
    private void updateAnimations(long now) {
        coords.beginBatch();
        boolean finished = false;

        if (panning) {
            coords.setCenter(new Point(centerXAnimator.getValue(now), centerYAnimator.getValue(now)));
            // Both center animators always start with the same time and duration, so checking the
            // x animator alone is enough.
            panning = !centerXAnimator.isFinished(now);
            finished = !panning;
        }

        if (zooming) {
            coords.setResolution(rotationAnimator.getValue(now));
            zooming = !rotationAnimator.isFinished(now);
            finished |= !zooming;
        }

        // Fires the pending callback only when the last running animation ends. If the pan ends
        // while the zoom is still running, no callback fires yet.
        if (finished) if (!updateMoving())
            runPendingCallback(true);

        coords.endBatch();
    }

    /**
     * An interrupted move reports false to its pending callback before the flags are cleared.
     */
    private void stopAnimations() {
        runPendingCallback(false);

        zooming = false;
        panning = false;
        updateMoving();
    }

    private boolean updateMoving() {
        animating = panning | zooming;
        return animating;
    }

    /**
     * Checks whether the given center and zoom are close enough to the current view to animate to.
     */
    public boolean canZoomTo(Point center, double toZoom) {
        double zoom = getZoom();
        if (Math.abs(toZoom - zoom) < 2.5)
            return coords.containsAtZoom(center, 1.0);
        else
            return false;
    }


    public boolean isPositionValid(Point position) {
        return coords.coversPoint(position);
    }

    /**
     * Resumes the GL rendering view.
     */
    public void resume() {
        glView.onResume();
    }


    /**
     * Pauses the GL rendering view.
     */
    public void pause() {
        glView.onPause();
    }

    /**
     * Moves the map to a given center and zoom.
     * @param center Target center in world coordinates.
     * @param newZoom Target zoom.
     * @param setTarget If true, the target is first adjusted by the coordinate controller.
     * @param drawMode 0 animates only if the target is close enough to the current view, 1 always animates,
     *                 any other value jumps to the target without animation.
     * @param callback Optional callback for when the movement is finished.
     */
    private void moveTo(Point center, double newZoom, boolean setTarget, int drawMode, OnMoveFinishedListener callback) {
        if (setTarget) {
            Pair<Point, Double> calculatedPos = coords.predictView(center, newZoom);
            newZoom = calculatedPos.second;
            center = calculatedPos.first;
        }

        prepareMove();

        boolean zoomChanged = true;

        // Mode 0 animates only when canZoomTo accepts the target. Mode 1 always animates. Any
        // other mode jumps to the target.
        if (drawMode == 0 ? canZoomTo(center, newZoom) : drawMode == 1) {
            boolean centerChanged = !center.equals(getCenter());
            // Zoom changes smaller than 1e-7 count as no change, so no resolution animation is
            // started for them.
            if (!(Math.abs(newZoom - getZoom()) > 0.0000001)) zoomChanged = false;

            // Ends any running move first, so its callback gets false before the new animators
            // replace its values.
            stopAnimations();

            if (centerChanged) animateCenter(center.x, center.y);
            if (zoomChanged) animateRotation(coords.resolutionAt(newZoom));

            this.finishMovement(centerChanged, zoomChanged, callback);

        } else {
            coords.beginBatch();
            coords.setCenter(center);
            coords.setTargetZoom(newZoom);
            coords.endBatch();

            // redraw(true) reports false to the previous callback. The new callback must be stored
            // after this call, or it would be reported as interrupted.
            this.redraw(true);

            pendingCallback = callback;
            runPendingCallback(true);
        }
    }

    /**
     * Checks the item's bounds against the visible area. With align 0 it returns true if they do not intersect;
     * otherwise it returns true if they are not fully visible, and with align 1 the map is also moved so they are.
     */
    boolean adjustItemIntoView(MapAnimation item, int align) {
        PointF center = renderer.toScreenScaled(item.getGeoCenter());
        RectF bounds = item.getBoundsAt(center);

        if (align == 0) {
            return !RectF.intersects(visibleArea, bounds);
        } else if (visibleArea.contains(bounds)) return false;
        else {
            // Shifts the item's screen center by the amount its bounds stick out. For example, a
            // visible left edge of 20 and a bounds left of 5 move center.x by +15. When the bounds
            // are wider than the area, the left and top edges win.
            if (align == 1) {
                if (visibleArea.left > bounds.left) center.x += visibleArea.left - bounds.left;
                else if (bounds.right > visibleArea.right)
                    center.x += visibleArea.right - bounds.right;
                if (visibleArea.top > bounds.top) center.y += visibleArea.top - bounds.top;
                else if (bounds.bottom > visibleArea.bottom)
                    center.y += visibleArea.bottom - bounds.bottom;

                Point target = renderer.toGeoScaled(center);
                // Offsets the current center by the gap between the item's geo center and the
                // shifted point, so the item ends up at the shifted screen position.
                target.x = getCenter().x + (item.getGeoCenter().x - target.x);
                target.y = getCenter().y + (item.getGeoCenter().y - target.y);
                // Uses mode 0, so a far target jumps instead of animating. No callback is passed.
                moveTo(target, coords.getZoom(), false, 0, null);
            }
            return true;
        }
    }

    /**
     * confirm starts the pan and force starts the zoom. If neither is set, the callback runs at
     * once with true.
     */
    void finishMovement(boolean confirm, boolean force, OnMoveFinishedListener callback) {
        stopAnimations();
        this.zooming = force;
        this.panning = confirm;
        pendingCallback = callback;

        // With RENDERMODE_WHEN_DIRTY, nothing draws unless a render is requested, so an animated
        // move needs this first frame.
        if (updateMoving()) redraw(false);
        else runPendingCallback(true);
    }

    /**
     * Caches the prediction so moveToTarget can pass setTarget false and skip predicting again.
     */
    private void updateMoving2() {
        Pair<Point, Double> calculatedPos = coords.predictView(targetCenter, targetZoom);
        cachedCenter = calculatedPos.first;
        cachedZoom = calculatedPos.second;
    }

    private void animateRotation(double speed) {
        long currentTime = AnimationUtils.currentAnimationTimeMillis();
        int duration = 500;

        rotationAnimator.start(coords.getResolution(), speed, currentTime, duration);
    }

    /**
     * Starting x and y with the same time and duration keeps them in step, which updateAnimations
     * relies on.
     */
    private void animateCenter(double x, double y) {
        long currentTime = AnimationUtils.currentAnimationTimeMillis();
        int duration = 500;

        Point from = coords.getCenter();
        centerXAnimator.start(from.x, x, currentTime, duration);
        centerYAnimator.start(from.y, y, currentTime, duration);
    }


    void scrollBy2(float distanceX, float distanceY) {
        long currentTime = AnimationUtils.currentAnimationTimeMillis();
        int duration = 500;

        Point from = coords.getCenter();
        // The offset is -distance × 500 × 0.0005, which is -distance × 0.25. For example,
        // distanceX 40 moves the target by -10 in offsetCenter's units.
        Point to = coords.offsetCenter(from, -distanceX * duration * 0.0005f, -distanceY * duration * 0.0005f);
        centerXAnimator.start(from.x, to.x, currentTime, duration);
        centerYAnimator.start(from.y, to.y, currentTime, duration);
    }

    private void initialize(Context context, AttributeSet attrs) {
        longTapEnabled = false;
        pendingCallback = null;
        canTouchObjects = true;
        animating = false;
        visibleMargins = new Rect();
        visibleArea = new RectF();

        selectedItems = new ArrayList<MapItem>();
        selectedGroups = new ArrayList<MapAnimation>();
        deselectOnTouchOutside = true;
        multipleSelection = false;

        // Every touch event goes to both detectors, as onTouchEvent shows.
        scaleDetector = new ScaleGestureDetector(context, scaleListener);
        gestureDetector = new GestureDetector(context, gestureListener);

        touchMovementEnabled = true;
        coords = new MapController();
        renderer = new MapRenderer(context);
        glView = new GLSurfaceView(context);

        renderer.setListener(this);
        renderer.setGlView(glView);

        // Asks to keep the EGL context, and so the loaded textures, across onPause.
        glView.setPreserveEGLContextOnPause(true);
        // The client version and config chooser must be set before setRenderer, and the render
        // mode after it. GLSurfaceView enforces this order.
        glView.setEGLContextClientVersion(2);
        glView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        glView.setRenderer(renderer);
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        if (!isInEditMode())
            glView.setZOrderOnTop(false);

        // Add the GLSurfaceView to the RelativeLayout
        addView(glView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        zooming = false;
        panning = false;
        // A single DecelerateInterpolator is shared by all three animators. It holds no state.
        DecelerateInterpolator interpolator = new DecelerateInterpolator();
        centerXAnimator = new DoubleAnimator(interpolator);
        centerYAnimator = new DoubleAnimator(interpolator);
        rotationAnimator = new DoubleAnimator(interpolator);

        // Draw mode passed to attach for every picked info view.
        defaultDrawMode = 1;
    }


    public void addOverlay(Overlay tileSource) {
        renderer.addOverlay(tileSource);
        redraw(false);
    }

    /**
     * Add a new layer in the given position
     */
    public void addLayer(Overlay overlay, int position) {
        renderer.insertOverlay(overlay, position);
        redraw(false);
    }

    public void addMarker(AnimatedMarker polygon) {
        renderer.addAnimatedMarker(polygon);
        redraw(false);
    }

    public void addMarker(AnimatedMarker group, String text) {
        renderer.addTextItem(group, text);
        redraw(false);
    }

    public void removeMarker(AnimatedMarker marker) {
        renderer.removeMarker(marker);
        redraw(false);
    }

    public void addGroup(MapLink item) {
        renderer.addMarker(item);
        redraw(false);
    }

    @Override
    public void setCoords(MapCameraTracker coords) {
        // Runs on each camera change. It keeps info views pinned to their geo centers, and while
        // animating it requests the next frame so the animation keeps going.
        updateItemPositions();
        if (animating) redraw(false);
        if (listener != null) listener.onPlaceChanged(this, coords);
    }

    /**
     * Loads textures through the renderer.
     */
    public void loadTexture(String id, Context context, int[] ids) {
        renderer.loadTexture(id, context, ids);
    }

    public void setCanTouchObjects(boolean value) {
        canTouchObjects = value;
    }

    @Override
    public void requestRedraw(boolean needsRedraw) {
        if (needsRedraw) redraw(false);
    }

    @Override
    public void setBackgroundColor(int color) {
        renderer.setTargetFramebuffer(color);
    }

    /**
     * Sets the map event listener
     * @param listener the event listener
     */
    public void setListener(MapEventListener listener) {
        this.listener = listener;
    }

    public void setTarget(Point center, double zoom) {
        targetCenter = new Point(center);
        targetZoom = zoom;
        // The target center is copied, so later changes to the caller's Point do not affect the
        // cached view.
        updateMoving2();
    }

    /**
     * Sets the listener the renderer uses for loading bitmaps
     */
    public void setBitmapLoaderListener(BitmapFilter listener) {
        renderer.setBitmapLoaderListener(listener);
    }

    public MapEventListener getListener() {
        return listener;
    }

    public BitmapFilter getBitmapLoaderListener() {
        return renderer.getResources();
    }


    public void setClipBounds(ArrayList<MapLayer> shape) {
        coords.setLayers(shape);
        // Fitting to layers is on only for a non-empty list. Both null and empty turn it off.
        coords.setFitToLayer(shape != null && shape.size() > 0);
    }

    public void setDeselectItemIfTouchOutside(boolean value) {
        this.deselectOnTouchOutside = value;
    }

    public void setDoubleTouchEnabled(boolean value) {
        this.doubleTouchEnabled = value;
    }

    public void setDrawMode(int zoomLevel) {
        renderer.setZoomLevel(zoomLevel);
    }

    public void setFixedCenter(boolean value) {
        coords.setCenterPinned(value);
    }

    public float getContentScale() {
        return renderer.getDensity();
    }

    public void setLongTapEnabled(boolean longTapEnabled) {
        this.longTapEnabled = longTapEnabled;
    }

    public void setMultipleItemSelection(boolean value) {
        multipleSelection = value;
    }

    public void setTouchMovementEnabled(boolean value) {
        this.touchMovementEnabled = value;
    }

    @Override
    public void scroll(float x, float y) {
        coords.setViewSize(x, y);
        // The view size feeds the prediction, so the cached target is recomputed.
        updateMoving2();
    }

    @Override
    public void setRotation(float DrawRotation) {
        coords.setRotation(DrawRotation);
        redraw(false);
    }

    public int getMaxTextureSize() {
        return renderer.getMaxTextureSize();
    }

    public int getDrawMode() {
        return renderer.getZoomLevel();
    }

    @Override
    public float getRotation() {
        return coords.getRotation();
    }

    public double getZoom() {
        return coords.getZoom();
    }

    public double getZoomMax() {
        return coords.getMaxZoom();
    }

    public double getZoomMin() {
        return coords.getMinZoom();
    }

    public void setZoom(double zoom) {
        prepareMove();
        coords.setTargetZoom(zoom);
        redraw(true);
    }

    public void setZoomMax(double zoom) {
        coords.setMaxZoom(zoom);
    }

    public void setZoomMin(double zoom) {
        coords.setMinZoom(zoom);
    }

    public MapCamera getDrawableArea() {
        return coords.getCamera();
    }

    @Override
    public MapController getCoords() {
        // Brings the camera up to the current animation time, so callers read the in-between
        // state, not the state from the last frame.
        if (animating) updateAnimations(AnimationUtils.currentAnimationTimeMillis());
        return coords;
    }

    public Point getCenter() {
        return coords.getCenter();
    }

    /**
     * Moves the map center to the given position
     * @param position a GEO position.
     */
    public void setCenter(Point position) {
        prepareMove();
        coords.setCenter(position);
        redraw(true);
    }

    /**
     * Moves the map to the given center and zoom.
     * @param align 0 animates only if the target is close enough to the current view, 1 always animates,
     *              any other value jumps to the target without animation.
     */
    public void moveTo(Point center, double toZoom, int align, OnMoveFinishedListener callback) {
        moveTo(center, toZoom, true, align, callback);
    }

    public void moveTo(Point center, double toZoom, int align) {
        moveTo(center, toZoom, true, align, null);
    }

    /**
     * Moves the map to the cached target set with setTarget or scroll.
     */
    public void moveToTarget(int drawMode) {
        moveTo(cachedCenter, cachedZoom, false, drawMode, null);
    }

    /**
     * Moves the map to the given center keeping the current zoom.
     * @param drawMode 0 animates only if the target is close enough to the current view, 1 always animates,
     *                 any other value jumps to the target without animation.
     */
    public void moveCenter(Point center, int drawMode) {
        moveTo(center, coords.getZoom(), true, drawMode, null);
    }

    /**
     * Zooms the map keeping the current center.
     * @param drawingMode 0 animates only if the target is close enough to the current view, 1 always animates,
     *                    any other value jumps to the target without animation.
     */
    public void zoomTo(double targetZoom, int drawingMode) {
        moveTo(coords.getCenter(), targetZoom, true, drawingMode, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;

        try {
            handled = scaleDetector.onTouchEvent(event);

            // The gesture detector is called even when the scale detector handled the event, so
            // both keep their state.
            if (gestureDetector.onTouchEvent(event)) handled = true;

        } catch (Exception me) {
            // Exceptions from the detectors are logged, and the event then falls through to super.
            Log.e("Motion Error", String.valueOf(me.getMessage()));
        }
        return handled || super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Recomputed after each measure, because the visible area depends on the view size.
        updateClipBounds(getMeasuredWidth(), getMeasuredHeight());
    }

    /**
     * Sets the region of the map that is visible (is not covered by something like a Drawer or ActionBar).
     */
    public void setVisibleMargins(int left, int top, int right, int bottom) {
        visibleMargins.set(left, top, right, bottom);
        updateClipBounds(getWidth(), getHeight());
    }

    private void updateClipBounds(int width, int height) {
        if (width != 0 && height != 0) {
            // Inset the visible area by 4 units scaled by the content scale
            float margin = getContentScale() * 4.0f;
            visibleArea.set(visibleMargins.left + margin, visibleMargins.top + margin, width - visibleMargins.right - margin, height - visibleMargins.bottom - margin);
            // Margins that leave no room collapse the area to empty rather than leaving it
            // inverted.
            if (visibleArea.left >= visibleArea.right || visibleArea.top >= visibleArea.bottom) visibleArea.set(0, 0, 0, 0);
        } else visibleArea.set(0, 0, 0, 0);
    }


    /**
     * Selects the item and attaches the info view the listener provides for it.
     * @return true if the item is selected
     */
    @Override
    public boolean pick(MapItem item) {
        // Items without a tag can never be selected.
        if (item.getTag() == null) return false;

        // A locked item is already selected, so it counts as picked without adding it again.
        if (item.isLocked()) return true;
        else {
            if (!multipleSelection) {
                if (selectedItems.size() > 0) {
                    // Clears without redrawing, because a redraw follows once the new item is
                    // added.
                    clearItems(false);
                }
            }

            // When no listener is set, the earlier selection has still been cleared.
            if (listener == null) return false;
            MapAnimation position = listener.getInfoView(this, item);
            if (position != null && position.getGeoCenter() != null) {
                item.setLocked(true);
                // Both lists are appended together so that the item and its info view share an
                // index.
                selectedItems.add(item);
                selectedGroups.add(position);
                int prior = listener.getItemPriority(this, item);
                position.addTo(this, defaultDrawMode, new AnimationRunnable(this, position, prior));
                position.positionAt(renderer.toScreenScaled(position.getGeoCenter()));
                redraw(false);
                return true;
            }
            return false;
        }
    }

    /**
     * Deselects an item and detaches its info view
     * @param item object of type MapItem
     */
    public void removeItem(MapItem item) {
        // The same index is valid in selectedGroups, because pick adds to both lists in step.
        int index = selectedItems.indexOf(item);

        if (index != -1) {
            if (listener != null) listener.onItemTap(this, item);

            selectedGroups.get(index).setAnimated(true);
            selectedGroups.get(index).removeFrom(this);
            selectedGroups.remove(index);

            selectedItems.get(index).setLocked(false);
            selectedItems.remove(index);
            redraw(false);
        }
    }

    public void removeGroup(MapLink group) {
        renderer.removeMarker(group);
        redraw(false);
    }

    /**Enables rendering*/
    public void startRendering(boolean redraw) {
        rendering = true;
        if (redraw) redraw(false);
    }

    public void requestRender() {
        redraw(false);
    }

    /**Stops rendering*/
    public void stopRendering() {
        rendering = false;
    }
}
