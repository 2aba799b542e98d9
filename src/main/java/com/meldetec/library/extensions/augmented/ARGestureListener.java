/*
 * Turns touch gestures on a JGARView into view changes. A press clears the view's flinging flag
 * and marks it busy, and a fling sets the flag and passes its velocity to rotateBy. A drag becomes
 * yaw and pitch changes, and a confirmed tap goes to the renderer. Fling and drag also switch on
 * the view's fast timer.
 */
package com.meldetec.library.extensions.augmented;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gesture Listener, commanding the view rendering on gestures events.
 */
class ARGestureListener extends GestureDetector.SimpleOnGestureListener {
    final JGARView view;

    ARGestureListener(JGARView view) {
        this.view = view;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Clearing flinging on every press lets a new touch end the motion flag left by an earlier
        // fling.
        view.flinging = false;
        view.setBusy();
        return super.onDown(e);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        view.flinging = true;
        view.rotateBy(velocityX, velocityY);
        view.fastTimerOn(true, false);
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Drags that arrive before a renderer exists are consumed without moving the view.
        if (view.renderer == null) {
            return true;
        }
        // The drag delta is rotated by the view's cosRotation and sinRotation before use; with cos
        // 1 and sin 0, mX is distanceX and mY is distanceY. The atan of the delta times the
        // renderer scale becomes an angle that is added to yaw and subtracted from pitch.
        float mX = view.cosRotation * distanceX + view.sinRotation * distanceY;
        float mY = distanceY * view.cosRotation - distanceX * view.sinRotation;
        view.setYawPitch(view.renderer.getYaw() + (float) Math.atan(mX * view.renderer.getScaleX()),
                view.renderer.getPitch() - (float) Math.atan(mY * view.renderer.getScaleY()), true);
        view.fastTimerOn(true);
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (view.renderer != null) {
            view.renderer.onTap(e.getX(), e.getY());
        }
        return true;
    }
}
