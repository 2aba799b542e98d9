/*
 * Helpers that build a JGMapView of fixed size under Robolectric and drive it by advancing the
 * main looper's clock rather than waiting in real time. createMap wires the listener, sizes the
 * view and starts rendering. tap and touch feed it synthetic finger events, and waitFor alternates
 * real sleeps with looper time so that background work can post its results. RecordingListener
 * captures what the map reports, and InfoBubble is the minimal MapAnimation view that it hands
 * back.
 */
package com.meldetec.library.extensions.map;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.meldetec.library.extensions.geometry.Point;
import com.meldetec.library.extensions.map.items.MapAnimation;
import com.meldetec.library.extensions.map.items.MapItem;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** Builds a laid-out map view and drives its frames and touches on the main looper. */
final class MapTestSupport {
    /**
     * Used for both measure specs and the layout box, so the map is a square of this many pixels.
     */
    static final int SIZE = 512;

    private MapTestSupport() {
    }

    /** A 512 x 512 map view, rendering, as the guide screen sets it up. */
    static JGMapView createMap(MapEventListener listener) {
        JGMapView map = new JGMapView(RuntimeEnvironment.getApplication());
        map.setListener(listener);
        map.setDrawMode(3);
        map.setTarget(new Point(0, 0), 0);
        // A view not attached to a window is never laid out by the framework, so measure and
        // layout are called here to give the map its size before rendering starts.
        map.measure(View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, SIZE, SIZE);
        map.startRendering(true);
        // Runs 100 ms of posted main-looper work so that the first frames have run before the map
        // is returned.
        idle(100);
        return map;
    }

    static void idle(long ms) {
        // idleFor moves the paused looper's clock forward and runs every task due within that
        // span, delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs frames until the condition holds (background tile decodes included). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 300 rounds without failing, roughly 1.5 s of sleep plus 4.8 s of looper
        // time, so callers must still assert the condition themselves. The sleep lets other
        // threads finish, and the idle runs whatever they posted.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(5);
            idle(16);
        }
    }

    static MotionEvent touch(long downTime, long time, int action, float... xy) {
        // xy holds x,y pairs, one per pointer; integer division drops an unpaired trailing value.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The remaining arguments are meta state, button state, x and y precision of 1, device id,
        // edge flags, source and flags.
        return MotionEvent.obtain(downTime, time, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** A tap, confirmed as single once the double-tap time has passed. */
    static void tap(JGMapView map, float x, float y) {
        // Down and up share one down time, with the up event 20 ms later, as a single gesture
        // needs.
        long t = SystemClock.uptimeMillis();
        map.onTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, x, y));
        map.onTouchEvent(touch(t, t + 20, MotionEvent.ACTION_UP, x, y));
        idle(400);
    }

    /** Records what the map tells its listener; hands out an info view for tagged items. */
    static class RecordingListener extends MapEventAdapter {
        /**
         * Each item for which the map asked an info view, in order of request.
         */
        final ArrayList<MapItem> infoRequests = new ArrayList<>();
        /**
         * Collects every item that the map passes to onItemTap.
         */
        final ArrayList<MapItem> deselected = new ArrayList<>();
        /**
         * Only the latest camera is kept; it stays null until onPlaceChanged is first called.
         */
        MapCameraTracker lastPlace;

        @Override
        public void onLocationChanged(Point position) {
        }

        @Override
        public void onItemTap(JGMapView mapView, MapItem item) {
            deselected.add(item);
        }

        @Override
        public void onPlaceChanged(JGMapView mapView, MapCameraTracker camera) {
            lastPlace = camera;
        }

        @Override
        public int getItemPriority(JGMapView mapView, MapItem item) {
            return 0;
        }

        @Override
        public MapAnimation getInfoView(JGMapView mapView, MapItem item) {
            infoRequests.add(item);
            // Each request builds a new bubble anchored at the item's own position.
            return new InfoBubble(mapView.getContext(), item.getPosition());
        }
    }

    /** A plain info view kept at a geo point. */
    static class InfoBubble extends View implements MapAnimation {
        final Point geo;
        /**
         * positionAt copies into this PointF, so later changes to the caller's point do not move
         * it.
         */
        final PointF position = new PointF();

        InfoBubble(Context context, Point geo) {
            super(context);
            this.geo = geo;
        }

        @Override
        public void setAnimated(boolean animated) {
        }

        @Override
        public void removeFrom(ViewGroup group) {
            group.removeView(this);
        }

        @Override
        public void addTo(ViewGroup group, int zOrder, Runnable action) {
            group.addView(this, zOrder);
        }

        @Override
        public void positionAt(PointF p) {
            position.set(p);
        }

        @Override
        public RectF getBoundsAt(PointF p) {
            // A 20 by 20 square centred on p; for example, p = (100, 50) gives left 90, top 40,
            // right 110, bottom 60.
            return new RectF(p.x - 10, p.y - 10, p.x + 10, p.y + 10);
        }

        @Override
        public Point getGeoCenter() {
            return geo;
        }
    }
}
