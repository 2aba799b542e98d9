package com.meldetec.library.extensions.animation;

import android.view.animation.Interpolator;

/**
 * Animates a double from one value to another over a time span.
 * (Stand-in until h2's copy is merged.)
 */
public class DoubleAnimator {
    private final Interpolator interpolator;
    private double from, to;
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

    public double valueAt(long now) {
        float t = duration > 0 ? Math.min(1f, Math.max(0f, (now - startTime) / (float) duration)) : 1f;
        return from + (to - from) * interpolator.getInterpolation(t);
    }

    public boolean isFinished(long now) {
        return now >= startTime + duration;
    }
}
