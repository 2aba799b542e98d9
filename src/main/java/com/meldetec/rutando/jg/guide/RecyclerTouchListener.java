package com.meldetec.rutando.jg.guide;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

/**
 * Prevents to perform scrolling or touches in the main view.
 */
class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

    final GuideFragmentBase owner;

    RecyclerTouchListener(GuideFragmentBase fragment) {
        owner = fragment;
    }

    /**
     * Because every event is intercepted, the RecyclerView's children never receive touches.
     */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        // Consume every touch event
        return true;
    }

    /**
     * Intercepted events arrive here and are dropped.
     */
    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {}

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallow) {
    }
}
