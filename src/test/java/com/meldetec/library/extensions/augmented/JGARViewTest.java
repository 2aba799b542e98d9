package com.meldetec.library.extensions.augmented;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.graphics.PointF;
import android.opengl.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.meldetec.library.extensions.database.JGDatabaseManager;
import com.meldetec.library.extensions.geometry.Point;
import com.meldetec.library.extensions.gl.GlMath;
import com.meldetec.library.extensions.sensors.LocationService;
import com.meldetec.rutando.intro.JGMainActivity;
import com.meldetec.rutando.intro.JGView_00.PoiMinicardView;
import com.meldetec.rutando.jg.SampleContent;
import com.meldetec.rutando.jg.content2.Poi;
import com.meldetec.rutando.jg.download.ProjectManager;
import com.meldetec.rutando.visita_siguenza.R;
import com.meldetec.stubs.ShadowRenderingGLSurfaceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowRenderingGLSurfaceView.class)
public class JGARViewTest {

    /** Drops a single instance of the app, so it does not outlive this test's application. */
    private static void clear(Class<?> type) throws Exception {
        Field f = type.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @After
    public void dropSingleInstances() throws Exception {
        clear(ProjectManager.class);
        clear(JGDatabaseManager.class);
        clear(LocationService.class);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * The pano card of the sample guide opened as a route's card: the faces and both POIs reach
     * the renderer and the POI list, the loading frame fades out, the rotation sensor is on while
     * the page is shown, a drag turns the view, and a tap on the castle marker selects it and
     * shows it in the minicard.
     */
    @Test
    public void panoScreenLooksAroundAndSelectsATappedMarker() throws Exception {
        SampleContent.install();
        ProjectManager.init(1f);
        ProjectManager.getInstance().getDataStore().update(true);
        ActivityController<JGMainActivity> controller = Robolectric.buildActivity(JGMainActivity.class).setup();
        JGMainActivity activity = controller.get();
        clear(LocationService.class);   // made anew for this activity's sensors
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        activity.openCard("ficha1", 1, 900, 1, 1, "Catedral", null, null);
        // Every drawn frame reports the view updated; the loading frame fades out once, not
        // restarted (and cut short) by each frame. The looper is stepped through the fade.
        View page = null, loading = null;
        for (int i = 0; i < 500 && (loading == null || loading.getAlpha() > 0.9f); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Fragment pano = activity.getFragmentManager().findFragmentByTag("PanoFragment");
            page = pano != null ? pano.getView() : null;
            loading = page != null ? page.findViewById(R.id.loadingFrame) : null;
        }
        assertEquals(View.VISIBLE, loading.getVisibility());
        JGARView view = page.findViewById(R.id.arView);
        ArRenderer renderer = view.renderer;
        idle(600);
        assertEquals(View.GONE, loading.getVisibility());
        assertTrue(renderer.ready && renderer.linksReady);
        assertEquals(2, renderer.visibleItems.size());
        assertEquals(2, ((ListView) page.findViewById(R.id.listView)).getAdapter().getCount());
        assertTrue(shadowOf(sensors).hasListener(LocationService.getInstance()));

        float yaw = view.getHorizontalOrientation();
        touch(view, MotionEvent.ACTION_DOWN, 200, 300);
        touch(view, MotionEvent.ACTION_MOVE, 150, 300);
        touch(view, MotionEvent.ACTION_MOVE, 100, 300);
        touch(view, MotionEvent.ACTION_UP, 100, 300);
        idle(600);
        assertNotEquals(yaw, view.getHorizontalOrientation(), 0.01f);

        ARItem castle = null;
        for (ARItem item : renderer.visibleItems) {
            if ("p2".equals(((Poi) item.getTag()).getId())) castle = item;
        }
        view.moveToAndFinish(castle.angle, 0);
        idle(100);
        // The marker is drawn lifted above its anchor; pitch 0 leaves the lift vertical.
        PointF p = GlMath.transformPoint(new float[] {castle.screenPosition.x,
                castle.offsetZ + (castle.maxScale - 0.5f) * castle.baseScale, -castle.screenPosition.y, 1},
                renderer.getMatrix(0));
        float x = (p.x + 1) * 0.5f * view.getWidth(), y = (1 - p.y) * 0.5f * view.getHeight();
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        idle(600);

        assertTrue(castle.isSelected() && castle.isHighlighted());
        PoiMinicardView card = page.findViewById(R.id.minicardView);
        assertEquals("p2", card.getPoi().getId());
        assertEquals(View.VISIBLE, card.getVisibility());

        // The page going out of sight lets the rotation sensor go.
        controller.pause().stop();
        assertFalse(shadowOf(sensors).hasListener(LocationService.getInstance()));
    }

    /**
     * The far plane follows the vision range: a marker inside the range projects with a depth
     * between the near and far planes (NDC z within -1..1), so it is drawn.
     */
    @Test
    public void markerInRangeLiesBetweenNearAndFarPlanes() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        JGARView view = new JGARView(activity);
        view.setListener(new ARViewListenerAdapter() {
            public void onViewUpdated(JGARView v) {}
            public void onViewCameraChanged(JGARView v, Point center) {}
            public void onMarkersUpdated(JGARView v, java.util.ArrayList<ARItem> markers) {}
            public boolean onMarkerTouched(JGARView v, ARItem item) { return true; }
            public void onViewTapped(JGARView v, float x, float y) {}
            public void onMarkersSelected(JGARView v, java.util.ArrayList<ARItem> found) {}
        });
        activity.setContentView(view);
        view.setCameraPoint(new Point(-293905.7, 5022465.4));
        view.setRangeVision(400);
        ARItem castle = new ARItem(new Point(-293660.8, 5022672.1), 1, null, null, null, "castle");
        view.setItems(Collections.singletonList(castle));
        idle(100);

        float[] clip = new float[4];
        Matrix.multiplyMV(clip, 0, view.renderer.getMatrix(0), 0,
                new float[] {castle.screenPosition.x, 0, -castle.screenPosition.y, 1}, 0);
        assertTrue(castle.inRange);
        assertTrue(Math.abs(clip[2] / clip[3]) <= 1);
    }
}
