/*
 * Reads the screen size in pixels from display metrics in every constructor into static fields, so
 * the last view built sets the values used by all instances of this class. The getters divide the
 * view's X or Y by that size, and the setters multiply, e.g. width 1080 and fraction 0.5 give X
 * 540, then call AppSettings.relayout.
 */
package com.meldetec.rutando.intro.JGView_00;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;

import com.meldetec.rutando.intro.AppSettings;

// Exposes its position as a fraction of the screen size
public class JGConstraintLayout extends ConstraintLayout {

    /**
     * Static and shared by all instances of this class; each constructor overwrites them.
     */
    public static float screenWidth;
    public static float screenHeight;

    public JGConstraintLayout(Context context) {
        super(context);
        readScreenSize();
    }

    public JGConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readScreenSize();
    }

    public JGConstraintLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readScreenSize();
    }

    private void readScreenSize() {
        screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
        screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
    }

    public float getXFraction() {

        // Returns 0 while the size is unknown, avoiding a division by zero.
        return screenWidth != 0 ? this.getX() / screenWidth : 0;
    }

    public float getYFraction() {

        return screenHeight != 0 ? this.getY() / screenHeight : 0;
    }

    public void setXFraction(float fraction) {

        // With no known width the view is placed at X 0 whatever the fraction.
        if (screenWidth > 0)
            this.setX(screenWidth * fraction);
        else
            this.setX(0);

        AppSettings.relayout(this);
    }

    public void setYFraction(float fraction) {

        if (screenHeight > 0)
            this.setY(screenHeight * fraction);
        else
            this.setY(0);

        AppSettings.relayout(this);
    }
}
