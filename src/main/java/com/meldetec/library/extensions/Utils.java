/*
 * Static helpers: a fling listener that turns fast horizontal flings into swipe-left or
 * swipe-right callbacks, a SparseArray-to-list copier, a null-tolerant list capacity helper and
 * two filename functions that drop everything from the last dot.
 */
package com.meldetec.library.extensions;

import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * Utility library that does not require creating instances. Provides a set of
 * useful static functions.
 */
public class Utils {
    /**
     * By default a fling must cover at least 120 px horizontally, move faster than 120 px/s along
     * x and end within 1000 ms of its down event.
     */
    public static abstract class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        private int minDistance = 120;
        private int minVelocity = 120;
        private int maxDuration = 1000;

        public SwipeGestureListener(){}

        public SwipeGestureListener(int minDistance, int minVelocity, int maxDuration){
            this.minDistance = minDistance;
            this.minVelocity = minVelocity;
            this.maxDuration = maxDuration;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                if (e2.getEventTime() - e2.getDownTime() > maxDuration)
                    return false;

                if (Math.abs(e1.getX() - e2.getX()) < minDistance) {
                    return false;
                }

                if (velocityX > minVelocity) {
                    onSwipeRight();
                } else if (velocityX < -minVelocity) {
                    onSwipeLeft();
                }
            } catch (Exception e) {
                Log.e("SwipeGestureDetector", e.toString());
            }
            return false;
        }

        public abstract void onSwipeLeft();
        public abstract void onSwipeRight();
    }

    /**
     * Copies the values of the sparse array, in index order, into a new list.
     */
    public static <C> ArrayList<C> toList(final SparseArray<C> sparseArray) {
        if (sparseArray == null) return null;
        final int size = sparseArray.size();
        final ArrayList<C> result = new ArrayList<>(size);
        for (int i = 0; i < size; ++i) {
            result.add(sparseArray.valueAt(i));
        }
        return result;
    }

    /**
     * Returns a new list of the given capacity for null; otherwise grows the passed list in place
     * and returns it.
     */
    public static <C> ArrayList<C> ensureCapacity(ArrayList<C> list, int capacity) {
        if (list == null) {
            list = new ArrayList<>(capacity);
        } else {
            list.ensureCapacity(capacity);
        }
        return list;
    }
    /**
     * Cuts at the last dot, so "a.tar.gz" gives "a.tar", ".hidden" gives "" and a name without a
     * dot comes back unchanged; stripFileExtension gives the same results.
     */
    public static String stripExtension(String filename) {
        if (filename == null) {
            return null;
        }

        int index = filename.lastIndexOf(".");
        if (index >= 0) {
            filename = filename.substring(0, index);
        }
        return filename;
    }
    public static String stripFileExtension(String fname) {
        if (fname == null)
            return null;
        int lastIndexOf = fname.lastIndexOf(".");
        if (lastIndexOf == -1) {
            return fname; // no extension
        }
        return fname.substring(0, lastIndexOf);
    }

}
