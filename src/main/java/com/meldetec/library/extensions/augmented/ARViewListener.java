package com.meldetec.library.extensions.augmented;

import com.meldetec.library.extensions.geometry.Point;

import java.util.ArrayList;

/**
 * Listener interface to receive events from the AR View.
 */
public interface ARViewListener {
    /**
     * Called when the view is updated.
     *
     * @param view The view itself
     */
    public void onViewUpdated(JGARView view);

    /**
     * Called when the view is panned.
     *
     * @param view The view itself
     * @param distanceX Moved distance in screen coordinates.
     * @param distanceY Moved distance in screen coordinates.
     */
    public void onViewPanned(JGARView view, float distanceX, float distanceY);

    /**
     * Called when the camera of the AR view changes.
     *
     * @param view The view itself
     * @param center The center point of the view.
     */
    public void onViewCameraChanged(JGARView view, Point center);

    /**
     * Called with the markers after the view has updated them. The list is passed as the view
     * holds it.
     */
    public void onMarkersUpdated(JGARView view, ArrayList<ARItem> sortedMarkers);

    public void onViewAnimating(JGARView view, boolean fast);

    /**
     * Called when a marker is touched. The returned boolean goes back to the view that raised the
     * event.
     */
    public boolean onMarkerTouched(JGARView view, ARItem cachedItem);

    public void onViewTapped(JGARView view, float x, float y);

    /**
     * Called with the markers found by a selection. The list may hold more than one item.
     */
    public void onMarkersSelected(JGARView view, ArrayList<ARItem> found);
}
