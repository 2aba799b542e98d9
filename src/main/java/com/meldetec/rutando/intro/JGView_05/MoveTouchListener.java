/*
 * Consumes only move events and returns false for down, up and all others, so those still reach
 * the view's own handling. The held `ContentView` is unused.
 */
package com.meldetec.rutando.intro.JGView_05;

import android.view.MotionEvent;
import android.view.View;

class MoveTouchListener implements View.OnTouchListener {

    final ContentView contentView;
    MoveTouchListener(ContentView contentView) {
        this.contentView = contentView;
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return event.getAction()==MotionEvent.ACTION_MOVE;
    }
}
