/*
 * Copies the screen-fraction positioning of JGConstraintLayout onto a RelativeLayout, with its own
 * static size fields. Each constructor stores the display size in pixels, the getters return X or
 * Y divided by it, and the setters place the view at size times fraction, e.g. height 1920 and
 * fraction 0.25 give Y 480, before calling AppSettings.relayout.
 */
package com.meldetec.rutando.intro.JGView_00;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.meldetec.rutando.intro.AppSettings;

// Exposes its position as a fraction of the screen size
public class JGRelativeLayout extends RelativeLayout {

    /**
     * Separate from the JGConstraintLayout fields; the last instance constructed sets them for all
     * instances.
     */
    public static float screenWidth;
    public static float screenHeight;

    public JGRelativeLayout(Context context) {
        super(context);
        readScreenSize();
    }

    public JGRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readScreenSize();
    }

    public JGRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readScreenSize();
    }

    private void readScreenSize() {
        screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
        screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
    }

    public float getXFraction() {

        return screenWidth != 0 ? this.getX() / screenWidth : 0;
    }

    public float getYFraction() {

        // Returns 0 while the height is unknown, avoiding a division by zero.
        return screenHeight != 0 ? this.getY() / screenHeight : 0;
    }

    public void setXFraction(float fraction) {

        if (screenWidth > 0)
            this.setX(screenWidth * fraction);
        else
            this.setX(0);

        AppSettings.relayout(this);
    }

    public void setYFraction(float fraction) {

        // Falls back to Y 0 when the height is not positive.
        if (screenHeight > 0)
            this.setY(screenHeight * fraction);
        else
            this.setY(0);

        AppSettings.relayout(this);
    }
}
