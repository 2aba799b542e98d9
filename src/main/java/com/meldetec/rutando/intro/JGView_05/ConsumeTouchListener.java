/*
 * Consumes every touch on its view by always returning true; the held `ContentView` is unused.
 */
package com.meldetec.rutando.intro.JGView_05;

import android.view.MotionEvent;
import android.view.View;

class ConsumeTouchListener implements View.OnTouchListener {

    final ContentView contentView;
    ConsumeTouchListener(ContentView contentView) {
        this.contentView = contentView;
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
