package com.meldetec.rutando.intro.JGUtilManager;

import com.meldetec.library.extensions.geometry.LatLng;

/**
 * Base for gesture callbacks. Every method is a no-op, so subclasses override only what they need.
 */
public abstract class GestureListener {
    /**
     * Bitmask set by GestureController. Bit 1 selects rotation and scale-mode calls; bit 2 selects
     * position, offset, pan-mode and animation calls. The controller keeps counts from it, so
     * changing it elsewhere throws those counts off.
     */
    protected int flags;

    public GestureListener() {
        flags = 0;
    }

    /**
     * Called when a rotation operation is being perform.
     * @param controller The gesture controller that detects the rotation.
     * @param rotation The current rotation.
     */
     public void onRotationChanged(GestureController controller, float rotation) {}

    /**
     * Called then a scale/traverse operation is being perform.
     * @param controller The gesture controller that detects the scroll.
     * @param center The current center point.
     * @param scale The current scale.
     */
     public void onPositionChanged(GestureController controller, LatLng center, float scale) {}

    /**
     * Called when the zoom/pan mode changes.
     * @param controller The gesture controller that detects the scroll.
     * @param scaling The current zoom mode.
     * @param panning The current pan mode.
     */
     public void onModeChanged(GestureController controller, boolean scaling, boolean panning) {}

    /**
     * Called with the current rotation offset.
     * @param controller The gesture controller that detects the scroll.
     * @param rotationOffset The last rotationOffset.
     */
     public void onOffsetChanged(GestureController controller, float rotationOffset) {}

     /**
      * Called when a position animation starts.
      * @param controller The gesture controller that runs the animation.
      */
     public void onAnimationStart(GestureController controller) {}
}
