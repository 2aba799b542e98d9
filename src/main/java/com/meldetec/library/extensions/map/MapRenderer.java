/*
 * Runs on two threads. The main thread edits the overlay, link and marker lists under each list's
 * own lock, with sheets and unbuiltSheets guarded by the markers lock. The GL thread reads the
 * lists under the same locks while drawing. All drawing goes through one shader program and one
 * unit quad, with per-quad uniforms for centre, size, rotation and texture sub-rectangle.
 * Projection methods come in two sets: one uses the camera snapshot taken at the start of each
 * frame, and the other reads the listener's live camera on the main thread.
 */
package com.meldetec.library.extensions.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.Looper;

import com.meldetec.library.extensions.BitmapFilter;
import com.meldetec.library.extensions.geometry.BoundingBox;
import com.meldetec.library.extensions.geometry.Point;
import com.meldetec.library.extensions.geometry.Projection;
import com.meldetec.library.extensions.map.cache.CacheEntry;
import com.meldetec.library.extensions.map.items.MapItem;
import com.meldetec.library.extensions.map.items.MapLink;
import com.meldetec.library.extensions.map.items.grouping.IntervalMarker;
import com.meldetec.library.extensions.map.render.PathGroup;
import com.meldetec.library.extensions.map.render.PathSprite;
import com.meldetec.library.extensions.map.sprite.AnimatedMarker;
import com.meldetec.library.extensions.map.sprite.SpriteSheet;
import com.meldetec.library.extensions.map.tile.Overlay;
import com.meldetec.library.extensions.texture.Texture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the map with OpenGL ES 2.0 when a frame is requested: tile layer and other overlays,
 * link lines and sprite markers, each as textured quads in screen units (dp, y down). After each
 * frame it posts an {@link EventRunnable} to the main thread, which tells the view the camera of
 * that frame and so drives animations and listeners.
 */
public class MapRenderer implements GLSurfaceView.Renderer {
    /**
     * WORLD / 256 is the metres per pixel of a 256-pixel tile at zoom 0, and toMeters halves that
     * for each zoom level.
     */
    private static final double WORLD = 4.007501668557849E07;

    /**
     * The shader scales the unit quad by u_size and rotates it by u_rotation (cos, sin). It then
     * moves it to u_center in dp and maps dp to clip space with y flipped, because screen y runs
     * down. For example, with a viewport 400 dp wide, p.x 200 lands at clip x 0. Adding 0.5 turns
     * the quad's -0.5..0.5 corners into 0..1 texture coordinates, which are then scaled and offset
     * to a sub-rectangle.
     */
    private static final String VERTEX_SHADER =
            "attribute vec2 a_position;\n" +
            "uniform vec2 u_center;\n" +
            "uniform vec2 u_size;\n" +
            "uniform vec2 u_rotation;\n" +
            "uniform vec2 u_viewport;\n" +
            "uniform vec2 u_uvOffset;\n" +
            "uniform vec2 u_uvScale;\n" +
            "varying vec2 v_texCoord;\n" +
            "void main() {\n" +
            "  vec2 p = a_position * u_size;\n" +
            "  p = vec2(p.x * u_rotation.x - p.y * u_rotation.y, p.x * u_rotation.y + p.y * u_rotation.x) + u_center;\n" +
            "  gl_Position = vec4(p.x / u_viewport.x * 2.0 - 1.0, 1.0 - p.y / u_viewport.y * 2.0, 0.0, 1.0);\n" +
            "  v_texCoord = u_uvOffset + (a_position + 0.5) * u_uvScale;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform sampler2D s_texture;\n" +
            "varying vec2 v_texCoord;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(s_texture, v_texCoord);\n" +
            "}\n";

    /**
     * The corners are in triangle-strip order, giving two triangles. put leaves the buffer
     * position at its end, which is why onDrawFrame rewinds it.
     */
    private static final FloatBuffer QUAD = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
            .put(new float[]{-0.5f, -0.5f, 0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f});

    MapRendererListener listener;
    final MapCameraTracker mapController;

    private final float density;
    private final Handler handler;
    private GLSurfaceView glView;
    private BitmapFilter bitmapFilter;
    private int zoomLevel;
    /**
     * Used until onSurfaceCreated reads GL_MAX_TEXTURE_SIZE.
     */
    private int maxTextureSize = 2048;
    private float[] clearColor = {0f, 0f, 0f, 1f};

    /** Screen size in dp, from the surface. */
    private float width, height;
    /**
     * Assigned at the start of each onDrawFrame and null until the first frame, so the
     * frame-camera methods below need a frame to have been drawn.
     */
    private MapCamera camera;

    private final ArrayList<Overlay> overlays = new ArrayList<>();
    /**
     * Overlays that have been removed but not yet unbound; the next frame calls setMapView(null)
     * on them on the GL thread.
     */
    private final ArrayList<Overlay> detached = new ArrayList<>();
    private final ArrayList<AnimatedMarker> markers = new ArrayList<>();
    private final ArrayList<MapLink> links = new ArrayList<>();
    private final HashMap<String, SpriteSheet> sheets = new HashMap<>();
    private final ArrayList<SpriteSheet> unbuiltSheets = new ArrayList<>();

    /**
     * Shader handles, filled in onSurfaceCreated and valid only in the current GL context.
     */
    private int program, positionLoc, centerLoc, sizeLoc, rotationLoc, viewportLoc, uvOffsetLoc, uvScaleLoc;
    /**
     * Scratch point reused by the GL-thread drawing methods.
     */
    private final PointF screenPoint = new PointF();

    public MapRenderer(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        mapController = new MapCameraTracker(density);
        handler = new Handler(Looper.getMainLooper());
    }

    // ---- set-up and lists (main thread)

    public void setListener(MapRendererListener listener) {
        this.listener = listener;
    }

    public void setGlView(GLSurfaceView glView) {
        this.glView = glView;
    }

    public GLSurfaceView getGlView() {
        return glView;
    }

    public Handler getHandler() {
        return handler;
    }

    public float getDensity() {
        return density;
    }

    public int getMaxTextureSize() {
        return maxTextureSize;
    }

    public void setBitmapLoaderListener(BitmapFilter filter) {
        bitmapFilter = filter;
    }

    public BitmapFilter getResources() {
        return bitmapFilter;
    }

    /** GL clear colour (ARGB). */
    public void setTargetFramebuffer(int color) {
        // Unpacks ARGB into the RGBA float order glClearColor takes. For example, 0xFF336699 gives
        // 0.2, 0.4, 0.6 and 1.
        clearColor = new float[]{((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f, (color & 0xFF) / 255f, ((color >>> 24) & 0xFF) / 255f};
    }

    /** Refresh mode handed to every overlay's draw (see TileMapLayer.draw). */
    public void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    /**
     * Called before each render request. The camera is read again at the start of every frame, so
     * there is nothing to keep here.
     */
    public void applyPendingZoom() {
    }

    public void addOverlay(Overlay overlay) {
        insertOverlay(overlay, Integer.MAX_VALUE);
    }

    /** Adds the overlay at the given draw position (0 draws first, below the others). */
    public void insertOverlay(Overlay overlay, int position) {
        synchronized (overlays) {
            // Duplicate adds are ignored. Re-adding an overlay that was removed since the last
            // frame takes it out of detached, so it is not unbound.
            if (overlays.contains(overlay)) return;
            detached.remove(overlay);
            // The position is clamped, so a negative value inserts at the bottom and
            // Integer.MAX_VALUE appends on top.
            overlays.add(Math.max(0, Math.min(position, overlays.size())), overlay);
        }
    }

    public void removeOverlay(Overlay overlay) {
        synchronized (overlays) {
            // Only an overlay that was really in the list is queued, so it gets setMapView(null)
            // just once.
            if (overlays.remove(overlay)) detached.add(overlay);
        }
    }

    public void addAnimatedMarker(AnimatedMarker marker) {
        synchronized (markers) {
            if (!markers.contains(marker)) markers.add(marker);
        }
    }

    /** Adds the marker drawn with the named sheet; the sheet is bound at once. */
    public void addTextItem(AnimatedMarker marker, String name) {
        synchronized (markers) {
            // sheets is read under the markers lock that guards it; an unknown name gives the
            // marker a null sheet.
            marker.setSheet(sheets.get(name));
        }
        addAnimatedMarker(marker);
    }

    public void removeMarker(AnimatedMarker marker) {
        synchronized (markers) {
            markers.remove(marker);
        }
    }

    public void addMarker(MapLink link) {
        synchronized (links) {
            if (!links.contains(link)) links.add(link);
        }
    }

    public void removeMarker(MapLink link) {
        synchronized (links) {
            links.remove(link);
        }
    }

    /** A named sprite sheet from drawables; built into a texture on the GL thread. */
    public void loadTexture(String name, Context context, int[] drawableIds) {
        // The sheet is created on the caller's thread outside the lock; its texture is only built
        // later, in onDrawFrame.
        SpriteSheet sheet = new SpriteSheet(context, drawableIds);
        synchronized (markers) {
            sheets.put(name, sheet);
            unbuiltSheets.add(sheet);
        }
    }

    /** An asynchronous load finished: ask the view for a frame. */
    public void notifyListener() {
        // The listener is read and called on the main thread, not the caller's.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.requestRedraw(true);
            }
        });
    }

    // ---- GL thread

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int vertex = compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragment = compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        // Deleting the attached shaders only flags them; GL keeps them until the program is
        // deleted.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        positionLoc = GLES20.glGetAttribLocation(program, "a_position");
        centerLoc = GLES20.glGetUniformLocation(program, "u_center");
        sizeLoc = GLES20.glGetUniformLocation(program, "u_size");
        rotationLoc = GLES20.glGetUniformLocation(program, "u_rotation");
        viewportLoc = GLES20.glGetUniformLocation(program, "u_viewport");
        uvOffsetLoc = GLES20.glGetUniformLocation(program, "u_uvOffset");
        uvScaleLoc = GLES20.glGetUniformLocation(program, "u_uvScale");

        int[] max = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, max, 0);
        // Keeps the 2048 default when the query gives nothing positive.
        if (max[0] > 0) maxTextureSize = max[0];

        // Set once per context; blending itself is switched on and off per frame.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // A new context holds none of the old textures.
        synchronized (markers) {
            // Every sheet is released and queued for a rebuild, link bitmaps are cleared so the
            // next frame renders them again, and overlays are paused.
            unbuiltSheets.clear();
            for (SpriteSheet sheet : sheets.values()) {
                sheet.releaseTexture();
                unbuiltSheets.add(sheet);
            }
        }
        synchronized (links) {
            for (MapLink link : links) link.clearBitmap();
        }
        synchronized (overlays) {
            for (Overlay overlay : overlays) overlay.setPaused(true);
        }
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, final int w, final int h) {
        GLES20.glViewport(0, 0, w, h);
        // Width and height are kept in dp because the shader's viewport uniform and every quad
        // centre are in dp.
        width = w / density;
        height = h / density;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    // Posted because the listener runs on the main thread; the sizes passed are in
                    // dp.
                    listener.scroll(w / density, h / density);
                    listener.requestRedraw(true);
                }
            }
        });
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Without a listener there is no camera, and the frame is left as it is.
        if (listener == null) return;
        // The snapshot is taken once here, and every drawing and frame-camera method uses it for
        // the rest of the frame.
        mapController.updateCamera(listener.getCoords().getCamera());
        camera = mapController.getCamera();

        GLES20.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        GLES20.glUniform2f(viewportLoc, width, height);
        // glVertexAttribPointer reads from the buffer's current position, so it must be rewound
        // first.
        QUAD.position(0);
        GLES20.glEnableVertexAttribArray(positionLoc);
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 0, QUAD);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        ArrayList<Overlay> drawn;
        synchronized (overlays) {
            // Unbinding detached overlays comes before binding the live ones. Drawing from a copy
            // lets overlay.draw run without holding the lock.
            for (Overlay overlay : detached) overlay.setMapView(null);
            detached.clear();
            for (Overlay overlay : overlays) overlay.setMapView(this);
            drawn = new ArrayList<>(overlays);
        }
        // Overlays are drawn in list order with blending off; blending is only enabled afterwards,
        // for links and markers.
        for (Overlay overlay : drawn) overlay.draw(zoomLevel);

        GLES20.glEnable(GLES20.GL_BLEND);
        synchronized (links) {
            for (MapLink link : links) {
                if (!link.hasBitmap()) link.render(bitmapFilter, this);
                link.refreshIn(this);
            }
        }
        synchronized (markers) {
            // Sheets are built before markers are drawn, so a marker whose sheet was loaded this
            // frame already has its texture.
            for (SpriteSheet sheet : unbuiltSheets) sheet.build(bitmapFilter, maxTextureSize, this);
            unbuiltSheets.clear();
            for (AnimatedMarker marker : markers) {
                marker.dispatchEvent(mapController);
                marker.draw(this);
            }
        }
        GLES20.glDisable(GLES20.GL_BLEND);

        // One EventRunnable is posted per drawn frame, carrying this renderer to the main thread.
        handler.post(new EventRunnable(this));
    }

    // ---- textures

    public int loadTexture(Bitmap bitmap) {
        return reloadTexture(bitmap, 0);
    }

    /** Fills the texture id with the bitmap; id 0 makes a new texture. */
    public int reloadTexture(Bitmap bitmap, int id) {
        // A null bitmap returns the id unchanged, so 0 stays 0 and no texture is made.
        if (bitmap == null) return id;
        // Linear min filtering is set because no mipmaps are uploaded. An existing id keeps its
        // parameters, and only its image is replaced.
        if (id == 0) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            id = ids[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
        }
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return id;
    }

    public void deleteTexture(int id) {
        // Id 0 is skipped.
        if (id != 0) GLES20.glDeleteTextures(1, new int[]{id}, 0);
    }

    public void deleteTextures(ArrayList<Integer> ids) {
        for (int id : ids) deleteTexture(id);
    }

    public void setBlending(boolean enabled) {
        if (enabled) GLES20.glEnable(GLES20.GL_BLEND);
        else GLES20.glDisable(GLES20.GL_BLEND);
    }

    // ---- drawing

    private void drawQuad(int textureId, float cx, float cy, float w, float h, float angle,
                          float u, float v, float uw, float vh) {
        // Draws the bound texture's (u, v, uw, vh) sub-rectangle, in 0..1 units, as a w by h dp
        // quad centred at (cx, cy) and turned by angle radians.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform2f(centerLoc, cx, cy);
        GLES20.glUniform2f(sizeLoc, w, h);
        GLES20.glUniform2f(rotationLoc, (float) Math.cos(angle), (float) Math.sin(angle));
        GLES20.glUniform2f(uvOffsetLoc, u, v);
        GLES20.glUniform2f(uvScaleLoc, uw, vh);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /** Screen angle of something lying along the map. */
    private float mapAngle() {
        // Map-aligned things turn opposite to the camera rotation.
        return -camera.getRotation();
    }

    /** Base-map tiles; the texture of each is its pin count (see TileMapLayer). */
    public void drawTiles(ArrayList<CacheEntry> tiles) {
        for (CacheEntry tile : tiles) {
            // A pin count of 0 means no texture, so the tile is skipped.
            if (tile.getPinCount() == 0) continue;
            int z = tile.getZoom();
            Point tl = Point.fromTile(tile.getX(), tile.getY(), z);
            Point center = Point.fromTile(tile.getX() + 0.5, tile.getY() + 0.5, z);
            toScreen(center, screenPoint);
            // The tile's width in metres divided by metres per dp. For example, a 1000 m tile at
            // 10 m/dp draws 100 dp wide.
            float size = (float) (2 * (center.x - tl.x) / camera.getResolution());
            drawQuad(tile.getPinCount(), screenPoint.x, screenPoint.y, size, size, mapAngle(), 0f, 0f, 1f, 1f);
        }
    }

    /** Route pieces of a group texture, each centred at its origin. */
    public void drawTileLayer(PathGroup group, float scale) {
        // A state of 0 means the group has no texture.
        if (group.getState() == 0) return;
        float capacity = group.getCapacity();
        for (PathSprite sprite : group.getPaths()) {
            Rect b = sprite.getBounds();
            toScreen(sprite.getOrigin(), screenPoint);
            // Pixel bounds divided by the texture capacity give texture coordinates. For example,
            // left 128 and width 64 in a 512 texture give u 0.25 and uw 0.125.
            drawQuad(group.getState(), screenPoint.x, screenPoint.y, b.width() * scale, b.height() * scale, mapAngle(),
                    b.left / capacity, b.top / capacity, b.width() / capacity, b.height() / capacity);
        }
    }

    /** Atlas icons of markers, at their screen position and rotation. */
    public void drawLabels(ArrayList<IntervalMarker> labels, float scale) {
        for (IntervalMarker label : labels) {
            Texture icon = label.getIcon();
            if (icon == null) continue;
            int id = icon.getTextureId();
            if (id == 0) continue;
            // Labels turn only by their own rotation, without the map angle.
            drawQuad(id, label.getScreenX(), label.getScreenY(), label.getWidth2() * scale, label.getHeight2() * scale,
                    label.hasRotation() ? label.getRotation() : 0f, icon.getU(), icon.getV(), icon.getUSize(), icon.getVSize());
        }
    }

    /**
     * A link's line texture between its end points. The texture's line runs along its x axis, and
     * the link's angle is 0 for a north-south line, hence the quarter turn.
     */
    public void drawMarker(MapLink link) {
        if (link.getBitmapId() == 0) return;
        drawQuad(link.getBitmapId(), link.getCenterX(), link.getCenterY(), link.getDistance(), link.getLineSize(),
                link.getAngle() - (float) Projection.HALF_PI + mapAngle(), 0f, 0f, 1f, 1f);
    }

    private SpriteSheet currentSheet;

    /**
     * Must be called before addOverlay(AnimatedMarker), which draws from currentSheet with this
     * texture still bound.
     */
    public void applyState(SpriteSheet sheet) {
        currentSheet = sheet;
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sheet.getTextureId());
    }

    /** The marker's current frame of the sheet bound by applyState. */
    public void addOverlay(AnimatedMarker marker) {
        // The marker offset is used directly as the quad centre in dp, and the frame size comes
        // from the sheet.
        GLES20.glUniform2f(centerLoc, marker.getOffsetX(), marker.getOffsetY());
        GLES20.glUniform2f(sizeLoc, currentSheet.getFrameWidth(), currentSheet.getFrameHeight());
        float angle = marker.getRotation() + mapAngle();
        GLES20.glUniform2f(rotationLoc, (float) Math.cos(angle), (float) Math.sin(angle));
        // The sheet sets the texture sub-rectangle of the marker's current frame.
        currentSheet.setUniforms(uvOffsetLoc, uvScaleLoc);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    // ---- camera of the frame (GL thread)

    public BoundingBox getProjection() {
        return camera.getBounds();
    }

    /** Camera zoom in guide zoom units. */
    public float getMapQ() {
        return (float) camera.getZoom();
    }

    /** Zoom of the physical pixels: camera zoom plus log2 of the density. */
    public double getScale() {
        // For example, density 2 adds one zoom level.
        return camera.getZoom() + Math.log(density) * Projection.INV_LN2;
    }

    /** Map rotation in radians. */
    public float getMapScale() {
        return camera.getRotation();
    }

    /** Ground metres per dp. */
    public double getMapZoomDouble() {
        return mapController.getScaledResolution() * density;
    }

    /** True when the camera moved since the last frame. */
    public boolean isMoved() {
        return mapController.isMoved();
    }

    /** True when the zoom changed since the last frame. */
    public boolean isTiltable() {
        return mapController.isZoomChanged();
    }

    /** Metres per pixel of the route layer built for zoom z. */
    public double toMeters(double zoom) {
        // For example, zoom 0 at density 1 gives about 156543 m per pixel, and each zoom halves
        // it.
        return WORLD / 256 * density / Math.pow(2, zoom);
    }

    /** Metres per screen unit (dp). */
    public double getMetersPerPixel() {
        return camera.getResolution();
    }

    public void toScreen(Point p, PointF out) {
        // The screen centre and a scale of 1 keep the result in dp.
        camera.toScreenScaledInto(p, width * 0.5f, height * 0.5f, out, 1f);
    }

    public PointF toScreenPoint(Point p) {
        PointF out = new PointF();
        toScreen(p, out);
        return out;
    }

    public boolean intersectsView(RectF rect) {
        return RectF.intersects(rect, new RectF(0, 0, width, height));
    }

    /**
     * Clips the segment a-b in place to the view grown by margin.
     * @return false when no part of it is on the view
     */
    public boolean clipLine(PointF a, PointF b, float margin) {
        // Liang-Barsky clipping: each edge pair (p, q) either rejects a parallel segment lying
        // outside it, raises the entry parameter t0, or lowers the exit parameter t1. For example,
        // a (-50,10) to b (50,10) on a 100 dp wide view gives t0 0.5, so a becomes (0,10).
        float minX = -margin, minY = -margin, maxX = width + margin, maxY = height + margin;
        float dx = b.x - a.x, dy = b.y - a.y;
        float t0 = 0f, t1 = 1f;
        float[] p = {-dx, dx, -dy, dy};
        float[] q = {a.x - minX, maxX - a.x, a.y - minY, maxY - a.y};
        for (int i = 0; i < 4; i++) {
            if (p[i] == 0) {
                if (q[i] < 0) return false;
            } else {
                float t = q[i] / p[i];
                if (p[i] < 0) {
                    if (t > t1) return false;
                    if (t > t0) t0 = t;
                } else {
                    if (t < t0) return false;
                    if (t < t1) t1 = t;
                }
            }
        }
        // a's start is saved because a.set overwrites it before b is computed.
        float ax = a.x, ay = a.y;
        a.set(ax + t0 * dx, ay + t0 * dy);
        b.set(ax + t1 * dx, ay + t1 * dy);
        return true;
    }

    // ---- live camera (main thread)

    private MapCamera liveCamera() {
        // The live camera can differ from the snapshot of the last frame.
        return listener.getCoords().getCamera();
    }

    public Point toGeo(PointF dp) {
        // The view's pixel size divided by density gives the centre in dp; a new Point is returned
        // on each call.
        return liveCamera().toMapFromScreenInto(dp, glView.getWidth() * 0.5f / density, glView.getHeight() * 0.5f / density, new Point(0, 0));
    }

    public PointF toScreenScaled(Point p) {
        return toScreenWithScale(p, new PointF());
    }

    /** Pixel position of the point, for Android views over the map. */
    public PointF toScreenWithScale(Point p, PointF out) {
        // Here the centre is in pixels and the scale is density, so the result is in pixels.
        return liveCamera().toScreenScaledInto(p, glView.getWidth() * 0.5f, glView.getHeight() * 0.5f, out, density);
    }

    public Point toGeoScaled(PointF px) {
        PointF dp = new PointF(px.x / density, px.y / density);
        return toGeo(dp);
    }

    /**
     * Finds the topmost item under the screen point (dp) and has the view select it.
     * @return the item, or null when none is there
     */
    public MapItem pickOverlay(PointF dp) {
        // Overlays are searched from the last drawn, which is on top, to the first. The search
        // runs on a copy so findItem is called without holding the lock, and it stops at the first
        // hit.
        Point geo = toGeo(dp);
        ArrayList<Overlay> candidates;
        synchronized (overlays) {
            candidates = new ArrayList<>(overlays);
        }
        for (int i = candidates.size() - 1; i >= 0; i--) {
            MapItem item = candidates.get(i).findItem(geo, this);
            if (item != null) {
                listener.pick(item);
                return item;
            }
        }
        return null;
    }
}
