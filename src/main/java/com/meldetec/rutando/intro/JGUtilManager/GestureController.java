/*
 * Turns LocationService sensor callbacks into notifications for a list of GestureListener objects,
 * while tracking a focus point, a scale and a rotation. Each listener registers with a bitmask,
 * where bit 1 asks for rotation and bit 2 asks for position. Per-bit counts of listeners decide
 * when the controller subscribes to or drops LocationService channels 1 and 2. A position update
 * goes straight to position listeners, or, when animations are enabled and no reset is pending,
 * starts decelerating animations. The owner must then call updateAnimations repeatedly to push the
 * interpolated values out. Mode callbacks with state 2 switch scaling and panning on, and position
 * updates are ignored unless panning is on.
 */
package com.meldetec.rutando.intro.JGUtilManager;

import android.content.Context;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.meldetec.library.extensions.animation.DoubleAnimator;
import com.meldetec.library.extensions.animation.FloatAnimator;
import com.meldetec.library.extensions.geometry.LatLng;
import com.meldetec.library.extensions.sensors.LocationService;
import com.meldetec.library.extensions.sensors.SensorListener;

import java.util.ArrayList;

public class GestureController implements SensorListener {
    /*
     * Constructor method, initializes the manager.
     * @param context Application Context.
     */
    public GestureController(Context context) {
        this.context = context;
        this.minZoom = 0.0f;
        this.scaling = false;
        this.flagOneCount = 0;
        this.panning = false;
        this.flagTwoCount = 0;
        this.focusPoint = new LatLng(0.0, 0.0);
        this.rotation = 0.0f;
        this.rotationOffset = 0.0f;
        // -9999 marks that no scale is known yet; moveTo passes the same value to LocationService.
        this.targetScale = -9999.0f;
        this.targetPoint = new LatLng(0.0, 0.0);
        this.lastScale = -9999.0f;
        this.paused =  false;
        this.listeningRotation = false;
        this.listeningPan = false;
        this.listeners = new ArrayList<GestureListener>();
        this.animationsEnabled = false;
        // Starts true, so the first position update is applied directly instead of being animated.
        this.needsReset = true;
        this.animating = false;
        this.zoomAnimating = false;
        this.panAnimating = false;

        // Must run before any LocationService.getInstance call in this class.
        LocationService.init(context);
    }
    /**
     * Distance threshold for counting the focus point as moved; values below 0.01 switch the test
     * to isNear.
     */
    private float minZoom;

    private boolean scaling;
    /**
     * Number of registered listeners whose flags include bit 1; while it is nonzero the rotation
     * channel should be subscribed.
     */
    private int flagOneCount;
    private boolean panning;
    /**
     * Number of registered listeners whose flags include bit 2; it gates position handling and the
     * position channel.
     */
    private int flagTwoCount;
    private LatLng focusPoint;
    private float rotation;
    private float rotationOffset;
    /**
     * Latest scale reported by LocationService, which is the end value of a zoom animation.
     */
    private float targetScale;
    /**
     * Point currently shown to listeners during animation; pan animations run from here toward
     * focusPoint.
     */
    private LatLng targetPoint;
    /**
     * Scale currently shown to listeners during animation; zoom animations run from here toward
     * targetScale.
     */
    private float lastScale;
    private boolean paused;
    private boolean listeningRotation;
    private boolean listeningPan;
    private ArrayList<GestureListener> listeners;
    private boolean animationsEnabled;
    private FloatAnimator zoomAnimator;
    private DoubleAnimator panXAnimator;
    private DoubleAnimator panYAnimator;
    /**
     * Set when the panning mode changes or the last position listener leaves, so that the next
     * update snaps to its values instead of animating.
     */
    private boolean needsReset;
    /**
     * Guarded by this object's lock together with the two flags below, since isAnimating and
     * updateAnimations can be called from other threads.
     */
    private boolean animating;
    private boolean zoomAnimating;
    private boolean panAnimating;

    private Context context;

    private static final Interpolator decelerator = new DecelerateInterpolator();

    // Flag 1: rotation notifications, flag 2: position notifications
    private void addFlags(int f) {
        // A listener with flags 3 increments both counts.
        if ((f & 1) != 0) {
            this.flagOneCount += 1;
        }
        if ((f & 2) != 0) {
            this.flagTwoCount += 1;
        }
    }

    /**
     * Must receive the same flags that were added earlier, or the counts drift and the channels
     * stay subscribed or are dropped wrongly.
     */
    private void removeFlags(int f) {
        if ((f & 1) != 0) {
            this.flagOneCount -= 1;
        }
        if ((f & 2) != 0) {
            this.flagTwoCount -= 1;
        }
    }

    /**
     * Animates over 2000 ms from the displayed values (lastScale, targetPoint) toward the newest
     * ones (targetScale, focusPoint). A scale change under 0.01 or a point that is already near
     * cancels that animator instead of starting it.
     */
    private void startAnimations(boolean zoom, boolean pan) {
        synchronized (this) {
            final long t = AnimationUtils.currentAnimationTimeMillis();
            if (zoom) {
                if (Math.abs(this.targetScale - this.lastScale) >= 0.01) {
                    this.zoomAnimator.start(this.lastScale, this.targetScale, t, 2000);
                    this.zoomAnimating = true;
                } else {
                    this.zoomAnimator.cancel();
                }
            }
            if (pan) {
                if (!this.focusPoint.isNear(this.targetPoint.lng, this.targetPoint.lat)) {
                    this.panXAnimator.start(this.targetPoint.lng, this.focusPoint.lng, t, 2000);
                    this.panYAnimator.start(this.targetPoint.lat, this.focusPoint.lat, t, 2000);
                    this.panAnimating = true;
                } else {
                    this.panXAnimator.cancel();
                    this.panYAnimator.cancel();
                }
            }

            // onAnimationStart fires only when no animation was already running, so a retarget
            // during an animation does not repeat it.
            if (!this.animating && (this.zoomAnimating || this.panAnimating)) {
                this.animating = true;
                for (GestureListener l : this.listeners) {
                    if ((l.flags & 2) != 0) {
                        l.onAnimationStart(this);
                    }
                }
            }
        }
    }

    private boolean hasListener(GestureListener listener) {
        for (GestureListener l : this.listeners) {
            if (l == listener) {
                return true;
            }
        }

        return false;
    }

    /**
     * Brings one listener up to date. It always sends the mode, then the rotation if scaling is on
     * and bit 1 is set, then the position and offset if panning is on and bit 2 is set.
     */
    private void notifyListener(GestureListener listener) {
        listener.onModeChanged(this, this.scaling, this.panning);

        if (this.scaling && (listener.flags & 1) != 0) {
            listener.onRotationChanged(this, this.rotation);
        }

        if (this.panning && (listener.flags & 2) != 0) {
            listener.onPositionChanged(this, this.focusPoint, this.targetScale);
            listener.onOffsetChanged(this, this.rotationOffset);
        }
    }

    /**
     * The old bits are removed and then the new ones added, so that start and then stop subscribes
     * any channel that is now needed and drops any that is not. For example, going from flags 1 to
     * 2 moves flagOneCount from 1 to 0 and flagTwoCount from 0 to 1, so channel 2 is added and
     * channel 1 removed.
     */
    private void updateListenerFlags(GestureListener listener, int flags) {
        this.removeFlags(listener.flags);
        this.addFlags(flags);
        listener.flags = flags;
        this.startListening();
        this.stopListening();
    }

    private void stopListening(){
        // The listening flags keep a channel from being removed twice or added twice.
        if (this.flagOneCount == 0 && this.listeningRotation) {
            this.listeningRotation = false;
            LocationService.getInstance().removeSensorListener(this, 1);
        }
        if (this.flagTwoCount == 0 && this.listeningPan) {
            this.listeningPan = false;
            LocationService.getInstance().removeSensorListener(this, 2);
        }
    }

    private void startListening() {
        if (this.flagOneCount > 0 && !this.listeningRotation) {
            this.listeningRotation = true;
            LocationService.getInstance().addSensorListener(this, 1, this.context);
        }
        if (this.flagTwoCount > 0 && !this.listeningPan) {
            this.listeningPan = true;
            LocationService.getInstance().addSensorListener(this, 2, this.context);
        }
    }

    /**
     * Resets the counts directly instead of subtracting each listener's flags, then drops both
     * subscriptions; needsReset is left unchanged.
     */
    public void clearListeners() {
        if (this.listeners.size() > 0) {
            this.listeners.clear();
            this.flagOneCount = 0;
            this.flagTwoCount = 0;
            this.stopListening();
        }
    }

    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
    }

    public void moveTo(LatLng target) {
        this.zoomTo(target, -9999.0f);
    }

    /**
     * A non-null target feeds a simulated location and zoom into LocationService, while null
     * resumes LocationService instead.
     */
    public void zoomTo(LatLng target, float zoom) {
        if (target != null) {
            LocationService.getInstance().setSimulatedLocation(target.lng, target.lat, zoom);
        } else {
            LocationService.getInstance().resume(this.context);
        }
    }

    /**
     * Animators exist only while animations are enabled. Disabling them nulls the animators and
     * clears the animation flags under the lock, so that updateAnimations, which touches animators
     * only while animating, never reaches a null one.
     */
    public void setAnimationsEnabled(boolean enabled) {
        if (this.animationsEnabled != enabled) {
            this.animationsEnabled = enabled;
            this.zoomAnimator = enabled ? new FloatAnimator(decelerator) : null;
            this.panXAnimator = enabled ? new DoubleAnimator(decelerator) : null;
            this.panYAnimator = enabled ? new DoubleAnimator(decelerator) : null;
            if (!enabled) {
                synchronized (this) {
                    this.animating = false;
                    this.zoomAnimating = false;
                    this.panAnimating = false;
                }
            }
        }
    }
    /* Interface method, used by LocationService to notify position changes.
     * @param latitude Latitude of the new position.
     * @param longitude Longitude of the new position.
     * @param scale Scale factor of the new position.
     */
    @Override
    public void onLocationUpdate(LocationService source, double latitude, double longitude, double scale) {
        // Nothing happens unless some listener wants positions and panning mode is on.
        if (this.flagTwoCount > 0 && this.panning) {
            // A pending reset always counts as a zoom change; otherwise the scale must move by
            // more than 0.01.
            boolean zoomChanged = this.needsReset || Math.abs(this.targetScale - scale) > 0.01;
            // Test if the focus point has moved from the last one
            boolean focusChanged = this.needsReset || this.minZoom < 0.01 ?
                    !this.focusPoint.isNear(latitude, longitude) : this.focusPoint.distanceTo(latitude, longitude) > this.minZoom;
            if (zoomChanged || focusChanged) {
                // Update control values
                if (zoomChanged) {
                    this.targetScale = (float) scale;
                }
                if (focusChanged) {
                    this.focusPoint.set(latitude, longitude);
                }

                // With no reset pending, the new values become animation targets and the method
                // returns, so listeners get them only through updateAnimations. On a reset, the
                // displayed point and scale jump to the new values, so that later animations start
                // from here.
                if (this.animationsEnabled) {
                    if (!this.needsReset) {
                        this.startAnimations(zoomChanged, focusChanged);
                        return;
                    }
                    else {
                        this.targetPoint.set(latitude, longitude);
                        this.lastScale = this.targetScale;
                    }
                }
                // Inform each listener about the changes
                for (GestureListener l : this.listeners) {
                    if ((l.flags & 2) != 0) {
                        l.onPositionChanged(this, this.focusPoint, this.targetScale);
                    }
                }

                // Cleared only after values were handed out directly, so the next change can
                // animate.
                this.needsReset = false;
            }
        }
    }

    /*
     * Interface method, used by LocationService to notify orientation changes.
     * @param orientation New orientation.
     */
    @Override
    public void onOrientationUpdate(LocationService source, float orientation, float tiltX, float tiltY) {
        // Test if rotation differs from the last one by more than a small epsilon
        if (this.scaling && Math.abs(this.rotation - orientation) > 0.0034906585f) {
            this.rotation = orientation;
            // Inform each listener about the rotation changes
            for (GestureListener l : this.listeners) {
                if ((l.flags & 1) != 0) {
                    l.onRotationChanged(this, this.rotation);
                }
            }
        }

    }

    /* Interface method, used by LocationService to notify scale state changes.
     * @param state New state; 2 turns the mode on.
     */
     @Override
     public void onOrientationModeChanged(LocationService source, int state) {
         boolean isMulti = (state == 2);
         // Only a real change of mode is reported, and only to listeners with bit 1.
         if (isMulti != this.scaling) {
             this.scaling = isMulti;
             for (GestureListener l : this.listeners) {
                 if ((l.flags & 1) != 0) {
                     l.onModeChanged(this, this.scaling, this.panning);
                 }
             }

         }
     }

    /* Interface method, used by LocationService to notify pan state changes.
     * @param state New state; 2 turns the mode on.
     */
     @Override
     public void onLocationModeChanged(LocationService source, int state) {
         boolean isMulti = (state == 2);
         if (isMulti != this.panning) {
             // A pending reset makes the first position after a panning mode change snap rather
             // than animate.
             this.needsReset = true;
             this.panning = isMulti;
             for (GestureListener l : this.listeners) {
                 if ((l.flags & 2) != 0) {
                     l.onModeChanged(this, this.scaling, this.panning);
                 }
             }
         }
     }
    /*
     * Method to add a listener for notifications of map changes.
     * @param listener A GestureListener to add.
     * @param flags Set of flags that indicates what kind of notifications desires the listener.
     * If the listener already exists, updates only their notification flags.
     */
    public void addListener(GestureListener listener, int flags) {
        // An already-registered listener passing the same flags gets no notification. Otherwise
        // the counts and subscriptions are updated, and the listener is sent the current state.
        boolean exists = this.hasListener(listener);
        if (exists) {
            if (flags == listener.flags) {
                return;
            }
            this.updateListenerFlags(listener, flags);
        }
        else {
            listener.flags = flags;
            this.addFlags(flags);
            this.startListening();
            this.listeners.add(listener);
        }

        this.notifyListener(listener);
    }

    /*
     * Method to remove a listener for notifications of map changes.
     * @param listener GestureListener to remove.
     */
    public void removeListener(GestureListener listener) {
        // The flags are subtracted only if the listener was actually in the list, so a repeat
        // removal does not unbalance the counts.
        if (listener != null && this.listeners.remove(listener)) {
            this.removeFlags(listener.flags);
            this.stopListening();

            // With no position listener left, the next one starts from a reset.
            if (this.flagTwoCount == 0) {
                this.needsReset = true;
            }
        }
    }
        /*
         * Method to update a listener for notifications of map changes
         * @param listener GestureListener to update.
         * @param flags New set of notification flags.
         */
    public void setListenerFlags(GestureListener listener, int flags) {
        // Unlike addListener, this ignores listeners that are not registered.
        if (this.hasListener(listener) && (flags != listener.flags)) {
            this.updateListenerFlags(listener, flags);
        }
    }

    /*
     * Method to resume the locationService subscription. 
     */
     public void resume() { 
         // Resubscribes only the channels whose counts are still nonzero, since pause keeps the
         // counts.
         if (this.paused) {
             this.startListening();
             this.paused = false;
         }
     }

    /* 
     * Method to pause the locationService subscription. 
     */
    public void pause() {
        // Drops both subscriptions but keeps the listener counts, so that resume can restore
        // exactly what was subscribed.
        if (!this.paused) {
            this.paused = true;
            if (this.listeningRotation) {
                this.listeningRotation = false;
                LocationService.getInstance().removeSensorListener(this, 1);
            }
            if (this.listeningPan) {
                this.listeningPan = false;
                LocationService.getInstance().removeSensorListener(this, 2);
            }
        }
    }

    /*
     * Method used to get the current center of the map.
     */
    public LatLng getFocusPoint() {
        // Returns the internal LatLng itself, so changes a caller makes to it alter the
        // controller's focus point.
        return this.focusPoint;
    }

    public boolean isAnimating() {
        synchronized (this) {
            return this.animating;
        }
    }

    public void notifyAllListeners() {
        for (GestureListener l : this.listeners) {
            this.notifyListener(l);
        }
    }

    /**
     * Must be called per frame while isAnimating is true. It samples the animators at the current
     * time, sends the interpolated point and scale to position listeners, and then clears each
     * flag once its animator has finished. The pan is judged finished by the X animator alone,
     * because both pan animators start together with the same 2000 ms duration.
     */
    public void updateAnimations() {
        synchronized (this) {
            if (this.animating) {
                final long t = AnimationUtils.currentAnimationTimeMillis();
                if (this.zoomAnimating || this.panAnimating) {
                    if (this.zoomAnimating) {
                        this.lastScale = this.zoomAnimator.getValue(t);
                    }
                    if (this.panAnimating) {
                        this.targetPoint.set(this.panXAnimator.getValue(t), this.panYAnimator.getValue(t));
                    }

                    for (GestureListener l : this.listeners) {
                        if ((l.flags & 2) != 0) {
                            l.onPositionChanged(this, this.targetPoint, this.lastScale);
                        }
                    }

                    if (this.zoomAnimating) {
                        this.zoomAnimating = !this.zoomAnimator.isFinished(t);
                    }
                    if (this.panAnimating) {
                        this.panAnimating = !this.panXAnimator.isFinished(t);
                    }
                }

                this.animating = this.zoomAnimating || this.panAnimating;
            }
        }
    }
}
