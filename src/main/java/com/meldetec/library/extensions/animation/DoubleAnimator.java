package com.meldetec.library.extensions.animation;

import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

/**
 * Eases a double from one value to another over a time span. Times are in the
 * AnimationUtils.currentAnimationTimeMillis base, which is what every caller passes.
 */
public class DoubleAnimator {
    private final Interpolator interpolator;
    private double from;
    private double to;
    private long startTime;
    private int duration;

    public DoubleAnimator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void start(double from, double to, long startTime, int duration) {
        this.from = from;
        this.to = to;
        this.startTime = startTime;
        this.duration = duration;
    }

    /**
     * Stops where the value is now; isFinished is true from then on.
     */
    public void cancel() {
        from = to = getValue(AnimationUtils.currentAnimationTimeMillis());
        duration = 0;
    }

    public double getValue(long time) {
        if (duration <= 0 || time >= startTime + duration)
            return to;
        if (time <= startTime)
            return from;
        float fraction = interpolator.getInterpolation((float) (time - startTime) / duration);
        return from + (to - from) * fraction;
    }

    public boolean isFinished(long time) {
        return time >= startTime + duration;
    }
}
