/*
 * Exercises JGMapView under Robolectric with a shadowed GL surface view, using MapTestSupport
 * helpers to build the map, make touch events, tap, idle the looper and poll for a condition. The
 * tests cover tiles loaded from a SQLite tile database into an EntryCache, and camera gestures
 * (drag, fling, pinch, double tap) with their zoom and clip limits. They also cover animated
 * moves, symbol picking on an atlas-backed overlay, listener-driven sprites, a GPS link's
 * measures, and a route split into texture groups. Screen positions are worked out from the map
 * centre sitting at pixel 256,256 and the drawable area's resolution.
 */
package com.meldetec.library.extensions.map;

import static com.meldetec.library.extensions.map.MapTestSupport.createMap;
import static com.meldetec.library.extensions.map.MapTestSupport.idle;
import static com.meldetec.library.extensions.map.MapTestSupport.tap;
import static com.meldetec.library.extensions.map.MapTestSupport.touch;
import static com.meldetec.library.extensions.map.MapTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.SystemClock;
import android.util.Xml;
import android.view.MotionEvent;

import com.meldetec.library.extensions.XmlAttributes;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.geometry.BoundingBox;
import com.meldetec.library.extensions.geometry.LatLng;
import com.meldetec.library.extensions.geometry.Point;
import com.meldetec.library.extensions.geometry.TileKey;
import com.meldetec.library.extensions.map.cache.CacheEntry;
import com.meldetec.library.extensions.map.cache.EntryCache;
import com.meldetec.library.extensions.map.items.ItemListener;
import com.meldetec.library.extensions.map.items.MapItem;
import com.meldetec.library.extensions.map.items.MapLink;
import com.meldetec.library.extensions.map.items.grouping.IntervalMarker;
import com.meldetec.library.extensions.map.render.PathGroup;
import com.meldetec.library.extensions.map.render.Polyline;
import com.meldetec.library.extensions.map.render.RouteRenderer;
import com.meldetec.library.extensions.map.render.TextureCache;
import com.meldetec.library.extensions.map.render.TrackPoint;
import com.meldetec.library.extensions.map.source.DatabaseTileSource;
import com.meldetec.library.extensions.map.sprite.AnimatedMarker;
import com.meldetec.library.extensions.map.tile.OverlayGroup;
import com.meldetec.library.extensions.map.tile.TileMapLayer;
import com.meldetec.library.extensions.map.tile.TileOverlay;
import com.meldetec.library.extensions.texture.AtlasWriter;
import com.meldetec.library.extensions.texture.Texture;
import com.meldetec.library.extensions.texture.TextureAtlas;
import com.meldetec.stubs.ShadowRenderingGLSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowRenderingGLSurfaceView.class)
public class JGMapViewTest {
    /**
     * A single area spanning the same bounds on both axes for zooms 0 to 2; parsed at scale 1, it
     * is the tile layer's coverage.
     */
    private static final String WORLD_AREA = "<areas><area xmin=\"-20037508\" ymin=\"-20037508\" xmax=\"20037508\" ymax=\"20037508\" zmin=\"0\" zmax=\"2\" clip=\"0\"/></areas>";

    private static Point center(JGMapView map) {
        return new Point(map.getCenter());
    }

    /** The four zoom-1 tiles of a world view are read from the tile database and uploaded. */
    @Test
    public void showsTheCameraTilesLoadingThemFromTheTileDatabase() throws Exception {
        // Builds the tile database by hand: one PNG blob per TileKey for the 2x2 tiles of zoom 1.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tiles.db");
        SQLiteDatabase sql = SQLiteDatabase.openOrCreateDatabase(file, null);
        sql.execSQL("CREATE TABLE tiles(tileKey INTEGER PRIMARY KEY, image BLOB)");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // One blank 256x256 bitmap is encoded once and its bytes are stored in all four rows.
        Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        for (int y = 0; y < 2; y++)
            for (int x = 0; x < 2; x++)
                sql.execSQL("INSERT INTO tiles VALUES(?, ?)", new Object[]{TileKey.of(x, y, 1), png.toByteArray()});
        sql.close();

        // The same cache object goes into the layer and is queried afterwards, so the test sees
        // the entries the layer filled.
        final EntryCache cache = new EntryCache(30 * 3 * 20000, 30);
        JGMapView map = createMap(null);
        map.addLayer(new TileMapLayer(new DatabaseTileSource(new JGDatabase(file)), MapLayer.parse(WORLD_AREA, 1f), null, cache), 0);
        map.setZoom(1);
        map.setCenter(new Point(0, 0));

        // Polls until all four tiles reach state 4; acquire gives null for a tile not yet
        // requested, which counts as not done.
        waitFor(() -> {
            for (int y = 0; y < 2; y++)
                for (int x = 0; x < 2; x++) {
                    CacheEntry e = cache.acquire(TileKey.of(x, y, 1));
                    if (e == null || e.getState() != 4) return false;
                }
            return true;
        });
        ArrayList<Integer> textures = new ArrayList<>();
        for (int y = 0; y < 2; y++)
            for (int x = 0; x < 2; x++) {
                CacheEntry e = cache.acquire(TileKey.of(x, y, 1));
                assertEquals(4, e.getState());
                // The values read through getPinCount must differ across the four tiles and none
                // may be 0.
                assertFalse(textures.contains(e.getPinCount()));
                textures.add(e.getPinCount());
            }
        assertFalse(textures.contains(0));
    }

    /** A drag moves the centre by the finger's distance; the fling then carries it on. */
    @Test
    public void dragAndFlingMoveTheCamera() {
        JGMapView map = createMap(null);
        map.setZoom(10);
        // Read after setZoom, so pixel distances convert to map units at zoom 10.
        double res = map.getDrawableArea().getResolution();
        long t = SystemClock.uptimeMillis();
        map.onTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 300, 200));
        map.onTouchEvent(touch(t, t + 30, MotionEvent.ACTION_MOVE, 250, 200));
        map.onTouchEvent(touch(t, t + 60, MotionEvent.ACTION_MOVE, 200, 200));
        // The finger moves 100 px left (300 to 200), so the centre moves 100 px worth of map units
        // right; y is unchanged because the finger stays on row 200.
        assertEquals(100 * res, map.getCenter().x, res * 0.01);
        assertEquals(0, map.getCenter().y, res * 0.01);

        // Lifting 10 ms after the last move, 10 px further on, leaves speed for a fling, which
        // carries the centre past 150 px worth within 700 ms.
        map.onTouchEvent(touch(t, t + 70, MotionEvent.ACTION_UP, 190, 200));
        idle(700);
        assertTrue(map.getCenter().x > 150 * res);
    }

    /**
     * Pinching out zooms in around the focus but stops at the maximum; double tap zooms in one.
     * Beside the centre, the map point under the fingers stays there.
     */
    @Test
    public void pinchAndDoubleTapZoomWithinTheZoomLimits() {
        JGMapView map = createMap(null);
        map.setZoomMax(4);
        map.setZoom(1);
        map.setDoubleTouchEnabled(true);
        long t = SystemClock.uptimeMillis();
        map.onTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 206, 256));
        // The second pointer goes down at index 1, encoded in the action's pointer-index bits.
        map.onTouchEvent(touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 206, 256, 306, 256));
        map.onTouchEvent(touch(t, t + 30, MotionEvent.ACTION_MOVE, 156, 256, 356, 256));
        map.onTouchEvent(touch(t, t + 50, MotionEvent.ACTION_MOVE, 106, 256, 406, 256));
        // The spans on the two moves are 200 and 300 px, and the expected zoom 1 + log2(300/200)
        // counts only the change between them, not the 100 px span at pointer down. The midpoint
        // stays at 256, so the centre does not move.
        assertEquals(1 + Math.log(1.5) / Math.log(2), map.getZoom(), 0.01);
        assertEquals(0, map.getCenter().x, map.getDrawableArea().getResolution());
        map.onTouchEvent(touch(t, t + 70, MotionEvent.ACTION_MOVE, 6, 256, 506, 256));
        // Spans of 500 and then 3000 px would ask for about 1 + log2(3000/200) ≈ 4.9, so the zoom
        // is held at the maximum of 4.
        map.onTouchEvent(touch(t, t + 90, MotionEvent.ACTION_MOVE, -1244, 256, 1756, 256));
        assertEquals(4, map.getZoom(), 1e-9);
        map.onTouchEvent(touch(t, t + 100, MotionEvent.ACTION_CANCEL, -1244, 256, 1756, 256));

        map.setZoom(2);
        // Lets the zoom and the cancelled pinch settle before the taps.
        idle(1000);
        t = SystemClock.uptimeMillis();
        map.onTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 256, 256));
        map.onTouchEvent(touch(t, t + 20, MotionEvent.ACTION_UP, 256, 256));
        // A second tap at the same spot 80 ms after the first makes a double tap, animating from
        // zoom 2 to 3 within the 700 ms idle.
        map.onTouchEvent(touch(t + 80, t + 80, MotionEvent.ACTION_DOWN, 256, 256));
        map.onTouchEvent(touch(t + 80, t + 100, MotionEvent.ACTION_UP, 256, 256));
        idle(700);
        assertEquals(3, map.getZoom(), 1e-6);

        // The focus is the midpoint of the next pinch (256 and 456 give 356). Dividing by the
        // renderer's density gives the units screenToMap takes.
        PointF focus = new PointF(356 / map.renderer.getDensity(), 256 / map.renderer.getDensity());
        Point under = map.coords.screenToMap(focus, new Point(0, 0));
        t = SystemClock.uptimeMillis();
        map.onTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 256, 256));
        map.onTouchEvent(touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 256, 256, 456, 256));
        // The span goes 200, 250, 300. Even measured only from 250, the zoom grows by log2(1.2) ≈
        // 0.26, past 3.1.
        map.onTouchEvent(touch(t, t + 30, MotionEvent.ACTION_MOVE, 231, 256, 481, 256));
        map.onTouchEvent(touch(t, t + 50, MotionEvent.ACTION_MOVE, 206, 256, 506, 256));
        assertTrue(map.getZoom() > 3.1);
        // The map point under the off-centre focus stays there to within one resolution unit.
        assertEquals(under.x, map.coords.screenToMap(focus, new Point(0, 0)).x, map.getDrawableArea().getResolution());
    }

    /** Dragging towards the edge of a clip area stops the view at the area's border. */
    @Test
    public void dragStaysInsideTheClipArea() {
        JGMapView map = createMap(null);
        map.setCenter(new Point(500000, 500000));
        map.setZoom(8);
        // A clip="1" area from 0 to 1000000 on both axes, around a camera starting at its middle.
        map.setClipBounds(MapLayer.parse("<areas><area xmin=\"0\" ymin=\"0\" xmax=\"1000000\" ymax=\"1000000\" zmin=\"0\" zmax=\"18\" clip=\"1\"/></areas>", 1f));
        for (int d = 0; d < 4; d++) {
            // Each drag starts 2000 ms after the previous one, so the four are separate gestures.
            long t = SystemClock.uptimeMillis() + 2000 * d;
            map.onTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 500, 256));
            // Ten moves of 48 px take the finger 480 px left, pushing the view right; the gesture
            // ends with CANCEL rather than UP.
            for (int i = 1; i <= 10; i++)
                map.onTouchEvent(touch(t, t + 100 * i, MotionEvent.ACTION_MOVE, 500 - 48 * i, 256));
            map.onTouchEvent(touch(t, t + 1100, MotionEvent.ACTION_CANCEL, 20, 256));
        }
        BoundingBox view = map.getDrawableArea().getBounds();
        // After four drags the view's right edge rests on the area's xmax while its left edge
        // stays inside.
        assertEquals(1000000, view.maxX, 1);
        assertTrue(view.minX > 0);
    }

    /** A move into another area ends at the zoom it asked for, not at the map's zoom before it. */
    @Test
    public void moveIntoAnotherAreaEndsAtItsZoom() {
        JGMapView map = createMap(null);
        map.setCenter(new Point(500000, 500000));
        map.setZoom(8);
        map.setClipBounds(MapLayer.parse("<areas><area xmin=\"0\" ymin=\"0\" xmax=\"1000000\" ymax=\"1000000\" zmin=\"0\" zmax=\"18\" clip=\"1\"/>"
                + "<area xmin=\"5000000\" ymin=\"0\" xmax=\"6000000\" ymax=\"1000000\" zmin=\"0\" zmax=\"18\" clip=\"1\"/></areas>", 1f));
        // The target lies in the second area, far from the first one where the camera starts.
        map.moveTo(new Point(5500000, 500000), 10, 1, null);
        idle(1000);
        assertEquals(new Point(5500000, 500000), center(map));
        assertEquals(10, map.getZoom(), 1e-6);
    }

    /**
     * Writes a 64x64 atlas file holding a 20x20 region named poi and reads it back; both steps are
     * asserted because getRegion needs the regions read. The marker gets that region as its icon
     * and is put into a visible overlay over the atlas.
     */
    private static TileOverlay symbolLayer(IntervalMarker marker) {
        File atlasFile = new File(RuntimeEnvironment.getApplication().getCacheDir(), "poimap");
        AtlasWriter writer = new AtlasWriter(atlasFile, 64, 64);
        writer.add(new Texture("poi", 0, 0, 0, 1), Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        assertTrue(writer.write());
        TextureAtlas atlas = new TextureAtlas(atlasFile);
        assertTrue(atlas.readRegions());
        marker.setIcon(atlas.getRegion("poi"));
        TileOverlay overlay = new TileOverlay(atlas, 0, 20, 1, 1f);
        overlay.setVisible(true);
        overlay.addItem(marker);
        return overlay;
    }

    /**
     * A tap on a symbol picks it and asks for its info view; a tap on a symbol that can't be picked
     * keeps it, and a tap beside it deselects it.
     */
    @Test
    public void tappedMarkerIsPickedAndItsListenerTold() {
        // Only this marker gets a tag; the second marker, mirrored at -100000, shares the icon and
        // has none.
        IntervalMarker marker = new IntervalMarker(new Point(100000, 0), 0, 28);
        marker.setTag("poi");
        MapTestSupport.RecordingListener listener = new MapTestSupport.RecordingListener();
        JGMapView map = createMap(listener);
        map.setZoom(5);
        TileOverlay symbols = symbolLayer(marker);
        IntervalMarker untagged = new IntervalMarker(new Point(-100000, 0), 0, 28);
        untagged.setIcon(marker.getIcon());
        symbols.addItem(untagged);
        map.addOverlay(symbols);
        idle(100);
        // Screen x of the tagged marker: the centre is at pixel 256, and 100000 map units span
        // 100000 / resolution pixels.
        float x = 256 + (float) (100000 / map.getDrawableArea().getResolution());

        // A tap 8 px right of the point still falls on the 20 px icon, so the marker is picked,
        // locked and its info view asked for.
        tap(map, x + 8, 256);
        assertEquals(1, listener.infoRequests.size());
        assertEquals(marker, listener.infoRequests.get(0));
        assertTrue(marker.isLocked());
        // After the pick the map holds a second child view.
        assertEquals(2, map.getChildCount());

        // 512 - x mirrors the marker's position onto the untagged one. That tap picks nothing, and
        // the locked marker keeps its selection.
        tap(map, 512 - x + 8, 256);
        assertTrue(marker.isLocked());
        assertTrue(listener.deselected.isEmpty());

        // 40 px right is off both icons: no new info request, and the locked marker is deselected
        // and unlocked.
        tap(map, x + 40, 256);
        assertEquals(1, listener.infoRequests.size());
        assertEquals(marker, listener.deselected.get(0));
        assertFalse(marker.isLocked());
    }

    /**
     * A symbol anchored at its bottom-right corner and pushed 10 units left by its frame is hit
     * there, not around its point.
     */
    @Test
    public void anchoredSymbolIsHitAtItsOffset() {
        IntervalMarker marker = new IntervalMarker("10|1|0", new Point(0, 0), 0, 28);
        marker.setTag("carto");
        MapTestSupport.RecordingListener listener = new MapTestSupport.RecordingListener();
        JGMapView map = createMap(listener);
        map.addOverlay(symbolLayer(marker));
        idle(100);

        // The icon lies above and left of its point and a further 10 units left. So (261, 261),
        // below-right of the point, misses, while (236, 246) falls inside it.
        tap(map, 256 + 5, 256 + 5);
        assertEquals(0, listener.infoRequests.size());
        tap(map, 256 - 20, 256 - 10);
        assertEquals(1, listener.infoRequests.size());
    }

    /** The listening centre sprite is told of every camera change and follows the centre. */
    @Test
    public void centreSpriteFollowsTheCameraThroughItsListener() {
        JGMapView map = createMap(null);
        // The listener sets the sprite's position to the camera centre each time its place
        // changes.
        AnimatedMarker centre = new AnimatedMarker(true);
        centre.setListener(new ItemListener() {
            @Override
            public void onPlaceChanged(MapItem item, MapCameraTracker camera) {
                item.setPosition(new Point(camera.getCamera().getCenter()));
            }
        });
        // The texture is loaded under the name that addMarker is given next.
        map.loadTexture("centro", map.getContext(), new int[]{android.R.drawable.ic_menu_mylocation});
        map.addMarker(centre, "centro");
        map.setCenter(new Point(2000, 3000));
        idle(100);
        // After setCenter and one idle, the listener has moved the sprite to the new centre and
        // its texture list is loaded.
        assertEquals(new Point(2000, 3000), centre.getPosition());
        assertTrue(centre.obtainList().isLoaded());
        assertTrue(centre.isVisible());
    }

    /** The GPS marker follows a location and the link to the centre gives the ground distance. */
    @Test
    public void gpsMarkerAndLinkFollowALocation() {
        JGMapView map = createMap(null);
        map.setZoom(14);
        map.loadTexture("gps", map.getContext(), new int[]{android.R.drawable.ic_menu_mylocation, android.R.drawable.ic_menu_compass});
        AnimatedMarker gps = new AnimatedMarker(false);
        map.addMarker(gps, "gps");
        MapItem target = new MapItem(new Point(0, 0), 0, 28);
        MapLink link = new MapLink(0xFFFFFF00, 0x50000000, 2f);
        link.setStart(gps);
        link.setEnd(target);
        // The link runs from the GPS marker to a fixed item at the origin.
        map.addGroup(link);

        Point location = new Point(1000, 0);
        gps.setPosition(location);
        // Asks for a frame so the link measures again with the GPS marker at its new position.
        map.requestRender();
        idle(100);
        // getLength is the ground distance between the two points as LatLng, within half a unit.
        assertEquals(LatLng.fromMercator(0, 0).distanceTo(LatLng.fromMercator(1000, 0)), link.getLength(), 0.5);
        assertTrue(link.hasBitmap());
        // getDistance is on screen: 1000 map units over the resolution, and the centre x is their
        // midpoint, 500 units right of pixel 256.
        assertEquals(1000 / map.getDrawableArea().getResolution(), link.getDistance(), 0.5);
        assertEquals(256 + 500 / map.getDrawableArea().getResolution(), link.getCenterX(), 0.5);
        assertTrue(gps.isVisible());
        link.setVisible(false);
        // Once the link is hidden, updateVisibility returns false.
        assertFalse(link.updateVisibility(map.renderer));
    }

    /**
     * TrackPoint reads its values from the attributes of the current tag, so nextTag must move the
     * parser onto the pt element first.
     */
    private static TrackPoint point(double x, double y, double length) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<pt x=\"" + x + "\" y=\"" + y + "\" dh=\"" + length + "\"/>"));
        parser.nextTag();
        return new TrackPoint(new XmlAttributes(parser));
    }

    /** A track longer than one texture is split into groups, which are uploaded as it is drawn. */
    @Test
    public void routeIsDrawnSplitIntoTextureGroups() throws Exception {
        ArrayList<TrackPoint> points = new ArrayList<>();
        Polyline level = new Polyline(12, 20);
        for (int i = 0; i < 20; i++) {
            // The points zigzag 2000 units apart in x and alternate between 0 and 300 in y. dh
            // carries the running length, i times hypot(2000, 300) ≈ 2022.4.
            TrackPoint p = point(i * 2000, (i % 2) * 300, i * Math.hypot(2000, 300));
            points.add(p);
            level.addPoint(p);
        }
        ArrayList<Polyline> levels = new ArrayList<>();
        levels.add(level);
        RouteRenderer route = new RouteRenderer(points, levels);
        route.setColor(0xFF0000);
        route.setStops("4|10|6|4;8|14|10|8");
        TextureCache cache = new TextureCache(16, 256);
        // The groups are built into the cache before the route joins the overlay group that reads
        // from it.
        route.buildLayers(cache, 12, 14, 1f);
        OverlayGroup group = new OverlayGroup(cache);
        group.addItem(route);

        JGMapView map = createMap(null);
        map.setZoom(13);
        // x 19000 lies midway along the track's 0 to 38000 range.
        map.setCenter(new Point(19000, 0));
        map.addOverlay(group);
        idle(100);
        int uploaded = 0, pieces = 0;
        // Scans group ids 1 to 200; an id with no group gives null, and the test counts groups
        // with a non-zero state as uploaded.
        for (int id = 1; id <= 200; id++) {
            PathGroup g = cache.get2(id);
            if (g != null && g.getState() != 0) {
                uploaded++;
                pieces += g.getPaths().size();
            }
        }
        assertTrue(uploaded > 0);
        // More than one path across the uploaded groups shows the track was split.
        assertTrue(pieces > 1);
    }

    /** An animated move passes through in-between views and ends at the target, then reports. */
    @Test
    public void cameraAnimatesToTheTarget() {
        JGMapView map = createMap(null);
        final boolean[] finished = {false, false};
        map.moveTo(new Point(10000, -5000), 2, 1, new JGMapView.OnMoveFinishedListener() {
            @Override
            public void onFinished(JGMapView view, boolean completed) {
                finished[0] = true;
                finished[1] = completed;
            }
        });
        // After 200 ms the centre is past 0 but short of 10000, and the listener has not been
        // called yet.
        idle(200);
        assertNotEquals(10000, map.getCenter().x, 1);
        assertTrue(map.getCenter().x > 0);
        assertFalse(finished[0]);
        idle(500);
        // By 700 ms the move has ended at the target point and zoom, and the listener reports it
        // as completed.
        assertEquals(new Point(10000, -5000), center(map));
        assertEquals(2, map.getZoom(), 1e-6);
        assertTrue(finished[0] && finished[1]);
    }
}
