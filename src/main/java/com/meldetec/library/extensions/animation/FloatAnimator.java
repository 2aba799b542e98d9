package com.meldetec.library.extensions.animation;

import android.view.animation.Interpolator;

/**
 * Eases a float from one value to another over a time span: a DoubleAnimator read and set in
 * floats. Times are in the AnimationUtils.currentAnimationTimeMillis base, which is what every
 * caller passes.
 */
public class FloatAnimator {
    private final DoubleAnimator animator;

    public FloatAnimator(Interpolator interpolator) {
        animator = new DoubleAnimator(interpolator);
    }

    public void start(float from, float to, long startTime, int duration) {
        animator.start(from, to, startTime, duration);
    }

    /**
     * Stops where the value is now; isFinished is true from then on.
     */
    public void cancel() {
        animator.cancel();
    }

    public float getValue(long time) {
        return (float) animator.getValue(time);
    }

    public boolean isFinished(long time) {
        return animator.isFinished(time);
    }
}
