/*
 * Renders an augmented-reality overlay with OpenGL ES 2.0, drawing a reference backdrop and
 * camera-facing markers for items placed on a map. Each frame, onDrawFrame throttles itself,
 * copies the thread-shared lens state into the camera transform and then runs beginFrame.
 * beginFrame calls updateSelection to re-query the spatial index, filter items by range and angle,
 * size them and keep the selection. It then rebuilds the view and perspective matrices before the
 * backdrop and the in-view markers are drawn. Item lists and selection are guarded by the
 * objectIndex lock and the lens by its own lock. Listener callbacks and the next frame are posted
 * to the main thread through mainHandler.
 */
package com.meldetec.library.extensions.augmented;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Build;
import android.os.Handler;
import android.view.animation.AnimationUtils;

import com.meldetec.library.extensions.BitmapFilter;
import com.meldetec.library.extensions.R;
import com.meldetec.library.extensions.geometry.BoundingBox;
import com.meldetec.library.extensions.geometry.Coordinate;
import com.meldetec.library.extensions.geometry.Point;
import com.meldetec.library.extensions.geometry.Projection;
import com.meldetec.library.extensions.gl.GlMath;
import com.meldetec.library.extensions.texture.TextureAtlas;

import java.io.File;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The JGARView OpenGL ES 2.0 renderer
 */

class ArRenderer implements GLSurfaceView.Renderer {
    private float density; // display density
    /**
     * Projection scale per pixel: the tangent of half the view angle divided by half the view
     * size, derived in computeProjectionScales.
     */
    private float projScaleX;
    private float projScaleY;
    private float maxDistance;
    private long lastFrameTime; // auxiliary var to keep a controlled fps
    private long sleptTime; // auxiliary var to record the time during sleep
    private long frameIntervalMs;
    /**
     * Spatial index of placed items; it also serves as the lock for the item and selection lists
     * shared between the GL thread and callers.
     */
    final com.meldetec.library.extensions.geometry.BoundedQuadTreeNode<ARItem> objectIndex;
    private mapRefMode refMode; // the reference map
    private MarkerRenderer markerRenderer;
    private float fov;
    private float maxSize; // max icon size
    private float minSize; // min icon size
    private float scaleNear;
    private float scaleFar;
    private float zoom;
    private int mode;
    private float viewWidth;
    private float viewHeight;
    private Context context;
    private boolean hasSize;
    private boolean updatesEnabled;
    private Handler mainHandler;
    private File[] imageFiles;
    private boolean surfacePending;
    private boolean surfaceReleased;
    boolean ready; // the component is ready to render
    boolean linksReady; // the injected components (scene, renderTarget) are ready to render
    ViewTransform camera; // the model/view transformation
    private boolean needsUpdate;
    private com.meldetec.library.extensions.geometry.MeshBuilder visibleRegion; // the area "in sight"
    private BitmapFilter scene;
    private TextureAtlas renderTarget; // our texture atlas representation
    private ArrayList<ARItem> staticItems;
    private ArrayList<ARItem> candidates; // items in the visible region
    ArrayList<ARItem> visibleItems; // items "visible"
    private ArrayList<ARItem> inViewItems; // items really "in view"
    private ArrayList<ARItem> deferredItems;
    ArrayList<ARItem> selectedItems;
    private int boundTexture; // auxiliary var to manage the last opengl texture loaded
    private int currentProgram; // auxiliary var to manage the opengl program (0: textures, 1: atlas)
    /**
     * Read by initBuffers, which uploads it into bufferIds[0].
     */
    private static ShortBuffer indexBuffer = com.meldetec.library.extensions.gl.GlMath.toShortBuffer(new short[] {0, 1, 2, 1, 3, 2}); // indices of the quad's two triangles
    /**
     * Four (u,v) pairs, one per quad corner, in the order the index buffer addresses them.
     */
    private static FloatBuffer texCoordBuffer = com.meldetec.library.extensions.gl.GlMath.toFloatBuffer(new float[] {1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f});
    private int mvpUniform;
    /**
     * Index 0 is the plain texture program and index 1 is the atlas program; both stay 0 if shader
     * compilation fails.
     */
    private int[] programIds = new int[2];
    /**
     * Slots 0-1 hold the mvp matrix and sampler of program 0, and slots 2-5 hold the mvp matrix,
     * atlas offset, atlas size and sampler of program 1.
     */
    private int[] uniformIds = new int[6];
    private int[] bufferIds = new int[2];
    /**
     * Slot 0 is the combined projection-view matrix, 1 the orthographic matrix for reference maps,
     * 2 the perspective frustum and 3 the look-at view matrix.
     */
    private float[][] matrices = new float[4][16]; // matrices for the OpenGL projections
    private boolean loadScheduled;
    private boolean pickPending;
    private boolean hasHit;
    private boolean autoSelect;
    private boolean needsInit;
    private int textureToDelete;
    private boolean imagesPending;
    private final ViewPosition lens;
    private boolean matrixDirty;
    private boolean multiSelect;
    private Runnable frameTask = new RotationRunnable(this);
    private Runnable loadTask = new StableRunnable(this);
    private Runnable updateTask = new ModeChangeRunnable(this);
    private Runnable sortTask = new ListenerUpdateRunnable(this);
    JGARView view;

    /**
     * Upper bound for the zoomed field of view, in radians.
     */
    private static final float maxFov = (float) Projection.PI;

    /**
     * Starts ready with no images or surface pending, so requestRender may post as soon as a frame
     * runs. minSize and maxSize both start at 4, so computeSizes interpolates over a range of 0
     * until they are changed.
     */
    ArRenderer(final Context context, JGARView view) {
        this.view = view;
        mainHandler = new Handler(context.getMainLooper());
        imageFiles = null;
        imagesPending = false;
        surfacePending = false;
        surfaceReleased = false;
        ready = true;
        linksReady = true;
        this.context = context;
        density = context.getResources().getDisplayMetrics().density;
        camera = new ViewTransform();
        lens = new ViewPosition();
        refMode = new mapRefMode();
        markerRenderer = new MarkerRenderer(density);
        mode = 0;
        hasSize = false;
        needsInit = true;
        textureToDelete = -1;
        lens.setLonLat(0, 0);
        maxDistance = 10000;
        zoom = 1;
        matrixDirty = false;
        updatesEnabled = true;
        // Index rooted at tile 0/0/0; setItems inserts items at level 18.
        objectIndex = new com.meldetec.library.extensions.geometry.BoundedQuadTreeNode<>(new com.meldetec.library.extensions.geometry.TileKey(0, 0, 0));
        staticItems = new ArrayList<>();
        // Built from -1 extents at level 18, the same form setItems uses to force the next
        // selection pass to re-query the index.
        visibleRegion = new com.meldetec.library.extensions.geometry.MeshBuilder(-1,-1, -1,-1, 18);
        candidates = new ArrayList<>();
        visibleItems = new ArrayList<>();
        inViewItems = new ArrayList<>();
        deferredItems = new ArrayList<>();
        selectedItems = new ArrayList<>(1);
        loadScheduled = false;
        pickPending = false;
        hasHit = false;
        minSize = maxSize = 4;
        scaleNear = 50;
        scaleFar = 25;
        // A 16 ms minimum frame interval caps drawing at about 62 frames per second.
        frameIntervalMs = 16;
        lastFrameTime = 0;
        sleptTime = 0;
    }

    /**
     * Decodes through the BitmapFilter when one has been set and falls back to BitmapFactory
     * otherwise. Either path sets ready only when imageFiles is non-null.
     */
    final void updateTextures() {
        if (scene != null) {
            uploadTextures();
        } else {
            decodeTextures();
        }
    }

    /**
     * Each decode passes the previous bitmap back in as its second argument. Null slots are
     * skipped and leave refMode's image at that index unchanged.
     */
    private void uploadTextures() {
        if (this.imageFiles != null) {
            Bitmap bmp = null;
            for (int i = 0; i < this.imageFiles.length; i++) {
                if (this.imageFiles[i] != null) {
                    bmp = scene.decodeFile(this.imageFiles[i], bmp);
                    refMode.setImage(bmp, i);
                }
            }
            // Only the last returned bitmap is handed back to scene.recycle.
            if (bmp != null) {
                scene.recycle(bmp);
            }
            ready = true;
        }
    }

    /**
     * Runs two passes per file: a bounds-only decode to validate the size, then a full decode that
     * may reuse the previous result as inBitmap. A null file or one with zero width or height
     * clears that refMode slot.
     */
    private void decodeTextures() {
        if (this.imageFiles != null) {
            Bitmap res = null;
            BitmapFactory.Options opt = new BitmapFactory.Options(); // read data
            BitmapFactory.Options opt2 = new BitmapFactory.Options(); // final decode
            boolean ok;

            opt.inJustDecodeBounds = true;

            for (int i = 0; i < this.imageFiles.length; i++) {
                ok = this.imageFiles[i] != null;
                if (ok) {
                    BitmapFactory.decodeFile(this.imageFiles[i].getAbsolutePath(), opt);
                    ok = opt.outHeight > 0 && opt.outWidth > 0;
                }
                if (ok) {
                    opt2.inSampleSize = sampleSizeFor(opt);
                    // inBitmap needs a mutable target. Before KitKat, reuse is only possible when
                    // there is no subsampling.
                    opt2.inMutable = opt2.inSampleSize == 1 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
                    res = (opt2.inMutable && isBitmapReusable(res, opt.outWidth / opt2.inSampleSize, opt.outHeight / opt2.inSampleSize)) ? res : null;
                    opt2.inBitmap = res;
                    res = BitmapFactory.decodeFile(this.imageFiles[i].getAbsolutePath(), opt2);
                    refMode.setImage(res, i);
                } else {
                    refMode.setImage(null, i);
                }
            }
            ready = true;
        }
    }

    /**
     * Rebuilds the view matrix when the yaw was set or lon/lat changed, and the frustum when field
     * of view or distance changed. Either change re-multiplies the result into matrices[0].
     */
    private void updateCamera() {
        boolean changed = false;
        if (matrixDirty || camera.isLonLatChanged()) {
            // Unit view direction from lon/lat; for example lon 0 and lat 0 give (0, 0, 1).
            float lonF = (float) (camera.getSinLon() * camera.getCosLat());
            float latF = (float) camera.getSinLat();
            float radius = (float) (camera.getCosLon() * camera.getCosLat());
            com.meldetec.library.extensions.gl.GlMath.lookAt(0, 0, 0, lonF, latF, radius, 0, 1, 0, this.matrices[3]);
            com.meldetec.library.extensions.gl.GlMath.rotateAxis(this.matrices[3], camera.getCosRotation(), camera.getSinRotation(), lonF, latF, radius);
            changed = true;
            matrixDirty = false;
        }
        // rebuild the perspective projection from the fields of view
        if (camera.hasFovChanged() || camera.isDistanceChanged()) {
            // Near plane is fixed at 0.1; the far plane is the maxDistance last computed by
            // updateSelection.
            this.setPerspective(camera.getFovX(), camera.getFovY(), 0.1f, this.maxDistance);
            changed = true;
        }
        if (changed) {
            com.meldetec.library.extensions.gl.GlMath.multiply(matrices[2], matrices[3], matrices[0]);
        }
    }

    /**
     * needsInit starts true, so updateFrame runs this once. onSurfaceCreated also calls it
     * directly for each new context.
     */
    private void deleteCachedTexture() {
        com.meldetec.library.extensions.gl.GlMath.clearColor(textureToDelete);
        this.needsInit = false;
    }

    /**
     * Recomputes the selection only while updates are enabled and the camera, field of view or
     * items changed. The camera matrices are brought up to date on every frame.
     */
    private void updateFrame() {
        if (this.needsInit) {
            this.deleteCachedTexture();
        }
        if (this.updatesEnabled && ((camera.isChanged() || camera.hasFovChanged()) || needsUpdate)) {
            synchronized (this.objectIndex) {
                this.updateSelection();
                this.needsUpdate = false;
            }
        }
        this.updateCamera();
    }

    private void refreshProjection() {
        computeProjectionScales();
    }
    /**
     * With a 90 degree view angle and a width of 1000 px, projScaleX is tan(45°) / 500 = 0.002.
     */
    private void computeProjectionScales() {
        projScaleX = (float) (java.lang.Math.tan(lens.getViewAngle() * 0.5) / (viewWidth * 0.5));
        projScaleY = (float) (java.lang.Math.tan(lens.getViewAngleY() * 0.5) / (viewHeight * 0.5));
    }

    /**
     * Divides the base fov by zoom, clamps it to π and applies it to the longer screen side,
     * deriving the other angle from the aspect ratio. Portrait 1080x1920 with fov 1.2 and zoom 2
     * gives fovY 0.6 and fovX = 2·atan(tan 0.3 · 0.5625) ≈ 0.345.
     */
    private void applyZoomFov() {
        float curFov = fov / zoom;
        float fovY;

        if (curFov > maxFov) {
            curFov = maxFov;
        }
        if (viewHeight > viewWidth) {
            fovY = curFov;
            this.lens.setViewAngles((float) java.lang.Math.atan(java.lang.Math.tan(0.5f * fovY) * viewWidth / viewHeight) * 2, fovY);
        } else {
            fovY = (float) java.lang.Math.atan(java.lang.Math.tan(0.5f * curFov) * viewHeight / viewWidth) * 2;
            this.lens.setViewAngles(curFov, fovY);
        }
        computeProjectionScales();
    }

    /**
     * Runs on the GL thread under the objectIndex lock. On a relevant camera change it refreshes
     * candidates from the index, filters them by viewport box and radius, and decides whether to
     * resort. It then resizes the items, recomputes which are in the angular window and reconciles
     * the selection, posting listener tasks to the main thread.
     */
    private void updateSelection() {
        // Mode 1 replaces the scaled planar distance with center.distanceTo for each item.
        boolean compute = mode == 1;
        boolean selectionChanged;
        boolean requestUpdate = false;
        boolean resort;
        double radius;
        Point center;
        BoundingBox bb;
        float southAngle;
        float ppi;

        if (this.needsUpdate || (camera.isCenterChanged() || camera.isPositionChanged()) || camera.isDistanceChanged()) {
            requestUpdate = true;
        }
        radius = camera.getScaledDistance();
        bb = camera.getProjection();
        southAngle = camera.getHeading();
        // Angular width of the view along the screen's horizontal after rotation: fovX at rotation
        // 0, fovY at 90°.
        ppi = java.lang.Math.abs(camera.getFovX() * camera.getCosRotation() + camera.getFovY() * camera.getSinRotation());
        if (requestUpdate) {
            // The index is re-queried only when the camera mesh leaves the cached region, so small
            // moves reuse the candidate list.
            if (!visibleRegion.contains(camera.getMesh())) {
                visibleRegion.copyFrom(camera.getMesh());
                candidates.clear();
                objectIndex.query(new com.meldetec.library.extensions.geometry.Envelope(camera.getMesh()), candidates);
            }
            if (candidates.size() != 0 && !loadScheduled) {
                loadScheduled = true; // run only once
                mainHandler.post(loadTask);
            }
            if (camera.isDistanceChanged()) {
                // The far plane is recomputed only when the range changes, with a 10% margin: the
                // range in Mercator units at the box edge farthest from the equator.
                maxDistance = (float) (camera.getDistance() / new Point(bb.minX, java.lang.Math.max(java.lang.Math.abs(bb.minY), java.lang.Math.abs(bb.maxY))).mercatorScale()) * 1.1f;
            }
            this.pickPending = false;
            ArrayList<ARItem> old = this.visibleItems;

            // Every old item is marked out of range first, so after the filter loop any old item
            // still false has dropped out.
            for (ARItem item: old) {
                item.inRange = false;
            }
            visibleItems = new ArrayList<>();
            center = camera.center;
            double radiusSq = radius * radius;
            double dist;
            double dLat;
            double dLon;
            double sqd;
            if (candidates.size() > 0) {
                for (ARItem item: candidates) {
                    if (!bb.contains(item.getPosition())) {
                        continue; // lies outside of the viewport
                    }
                    dLon = item.getPosition().x - center.x;
                    dLat = item.getPosition().y - center.y;
                    sqd = dLon * dLon + dLat * dLat;
                    // Compares squared planar offsets to avoid a square root per rejected item;
                    // for example, a radius of 0.01 gives a limit of 1e-4.
                    if (sqd < radiusSq) {
                        item.outOfRange = false;
                        dist = java.lang.Math.sqrt(sqd);
                        sqd = camera.scale * dist;
                        // Items with a distance range are skipped when the scaled distance falls
                        // outside [minDistance, maxDistance].
                        if (item.hasDistanceRange() && (!(sqd >= item.minDistance) || !(sqd <= item.maxDistance))) {
                            continue;
                        }
                        item.relativeDistance = (float) (dist / radius);
                        if (compute) {
                            sqd = center.distanceTo(item.getPosition());
                        }
                        item.setDistance((float) sqd);
                        item.setScreenPosition((float) dLon, (float) dLat);
                        item.inRange = true;
                        visibleItems.add(item);
                    }
                }
            }
            // release the items that are no longer in range
            resort = old.size() != visibleItems.size();
            if (old.size() > 0) {
                synchronized (objectIndex) {
                    selectionChanged = false;
                    for (ARItem item: old) {
                        if (!item.inRange) {
                            this.markerRenderer.resetLabel(item, this);
                            if (item.isSelected()) {
                                item.setSelected(false);
                                selectedItems.remove(item);
                                selectionChanged = true;
                            }
                            resort = true;
                        }
                    }
                }
            } else {
                selectionChanged = false;
            }

            if (!resort) {
                // resort if the previous order no longer holds
                float last = (float) 1e11;

                for (ARItem item: old) {
                    float distance = item.getDistance();
                    if (last < distance) {
                        resort = true;
                        break;
                    } else {
                        last = distance;
                    }
                }
            }
            if (resort) {
                Collections.sort(visibleItems);
                this.mainHandler.post(this.sortTask);
            } else {
                // No resort means the sizes match and nothing dropped out, so old already holds
                // the same items. It is kept to avoid the sort and the listener post.
                this.visibleItems = old;
            }
        } else {
            camera.clearChanges();
            selectionChanged = false;
        }

        if (camera.hasFovChanged() || requestUpdate) {
            // Third argument is the rotated screen extent in density-independent pixels, which
            // computeSizes uses as npc.
            computeSizes((float) radius, ppi, java.lang.Math.abs(viewWidth * camera.getCosRotation() + viewHeight * camera.getSinRotation()) / density);
        }
        if (camera.isLonLatChanged() || requestUpdate || camera.hasFovChanged()) {
            // Angular window centred on the heading with the view's horizontal width.
            this.collectVisible(southAngle - 0.5f * ppi, southAngle + 0.5f * ppi);
        }
        if (hasHit && selectionChanged) {
            // Clears the tap hit once range loss has emptied the selection, letting autoSelect
            // take over.
            hasHit = selectedItems.size() > 0;
        }
        if (!hasHit && autoSelect) {
            // autoselect active checks if there is an item in the middle of the screen.
            // If an item is found, it is elegible. If not, nothing is elegible (clearSelection without replacement).
            ARItem found = this.findNearest(southAngle);

            if (found != null) {
                selectionChanged = selectedItems.size() != 1 || !found.equals(selectedItems.get(0));
                clearSelection();
                found.setSelected(true);
                this.selectedItems.add(found);
            } else {
                selectionChanged = selectedItems.size() != 0;
                clearSelection();
            }
        }
        if (selectionChanged) {
            mainHandler.post(updateTask);
        }
    }
    // always decodes at full size
    private int sampleSizeFor(BitmapFactory.Options opt) {
        return 1;
    }

    /**
     * npFov is the view radius, ppc the angular view width and npc the screen extent. Since
     * tan(π/4) is 1, auxS2 is scaleNear/npc and auxS2b is (scaleFar - scaleNear)/npc. With the
     * defaults 50 and 25 and npc 400, a non-fixed item's factor runs from 0.125 at
     * relativeDistance 0 to 0.0625 at 1. Fixed-size items always use scaleFar/npc.
     */
    private void computeSizes(float npFov, float ppc, float npc) {
        float auxS1;
        float auxS2;
        float auxS2b;
        float maxFovi = (float) java.lang.Math.tan(Projection.QUARTER_PI);

        // compute needed screen size for the pixel-set model
        ppc = (float) (ppc / Projection.QUARTER_PI / camera.getScale());

        // use difference between min and max sizes to scale between both sizes
        auxS1 = maxSize - minSize;
        auxS2 = scaleNear / npc;
        auxS2b = scaleFar / npc;
        auxS2 = auxS2 * maxFovi;
        auxS2b = auxS2b * maxFovi - auxS2;
        for (ARItem item : visibleItems) {
            if (item.isFixedSize()) {
                item.baseScale = (auxS2 + auxS2b) * npFov * ppc * item.factorX;
                // maxScale interpolates from minSize toward maxSize by sizeFactor, further scaled
                // by relativeDistance for non-fixed items.
                item.maxScale = minSize + item.sizeFactor * auxS1;
            } else {
                float distance = item.getDistance();
                float relative = item.relativeDistance;
                item.baseScale = distance * (auxS2b * relative + auxS2) * ppc * item.factorX;
                item.maxScale = minSize + item.sizeFactor * auxS1 * relative;
            }
        }
    }

    /**
     * A zero width or height leaves hasSize false and skips the viewport, ortho and fov setup,
     * which avoids the divisions by size in applyZoomFov.
     */
    private void setViewportSize(int w, int h) {
        viewWidth = w;
        viewHeight = h;
        hasSize = w > 0 && h > 0;
        if (hasSize) {
            GLES20.glViewport(0, 0, w, h);

            // prepare ortho matrices for ref maps
            com.meldetec.library.extensions.gl.GlMath.setOrtho(0f, viewWidth, 0f, viewHeight, -1f, 1f, this.matrices[1]);

            // now the field of view and the projection scales can also be computed
            applyZoomFov();
        }
    }

    /**
     * Handles a render target set by setRenderTarget. When queued it defers releaseSurface to the
     * GL thread through StopRunnable, and linksReady stays false until releaseSurface runs.
     */
    private void applyPendingSurface(boolean queued) {
        if (this.surfacePending) {
            if (this.renderTarget != null) {
                this.linksReady = false;
                if (!queued) {
                    this.releaseSurface();
                } else if (this.view != null) {
                    this.view.queueEvent(new StopRunnable(this));
                } else {
                    this.releaseSurface();
                }
            }
            this.surfacePending = false;
        }
    }

    /**
     * Since KitKat any bitmap with enough bytes at 4 per pixel can be reused (100x50 needs 20000).
     * Earlier versions need identical dimensions.
     */
    private boolean isBitmapReusable(Bitmap res, int w, int h) {
        boolean ok;

        if (res == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ok = res.getAllocationByteCount() >= w * h * 4;
        } else {
            ok = res.getWidth() == w && res.getHeight() == h;
        }
        return ok;
    }

    /**
     * Deselects the current items and selects the new ones. An old item left unselected means it
     * is not in the new list, which counts as a change alongside a size difference. The passed
     * list becomes selectedItems itself, and the method always returns true.
     */
    private boolean replaceSelection(ArrayList<ARItem> it) {
        boolean repaint;

        synchronized (objectIndex) {
            repaint = this.selectedItems.size() != it.size();
            for (ARItem item: this.selectedItems) {
                item.setSelected(false);
            }
            for (ARItem item: it) {
                item.setSelected(true);
            }
            if (!repaint) {
                for (ARItem item: this.selectedItems) {
                    if (!item.isSelected()) {
                        repaint = true;
                        break;
                    }
                }
            }
            this.selectedItems.clear();
            this.selectedItems = it;
        }
        if (hasHit || repaint) {
            // Taps arrive on the GL thread; the listener updates views, so it runs on the main thread.
            this.mainHandler.post(this.updateTask);
        }
        return true;
    }

    /**
     * Symmetric frustum whose half-extents at the near plane are near·tan(fov/2); for example,
     * fovX 1.0 and near 0.1 give right ≈ 0.0546.
     */
    private void setPerspective(float fovX, float fovY, float near, float far) {
        float right = (float) java.lang.Math.tan(fovX * 0.5) * near;
        float top = (float) java.lang.Math.tan(fovY * 0.5) * near;
        com.meldetec.library.extensions.gl.GlMath.setFrustum(-right, right, -top, top, near, far, matrices[2]);
    }

    /**
     * Sets ready to false so requestRender stops posting until updateTextures finishes, either now
     * or via ResetRunnable on the GL queue.
     */
    private void applyPendingTextures(boolean queued) {
        if (imagesPending) {
            ready = false;
            if (!queued || view == null) {
                updateTextures();
            } else {
                view.queueEvent(new ResetRunnable(this));
            }
            imagesPending = false;
        }
    }

    /**
     * Bounds are heading angles in radians. One that crosses ±π is shifted by 2π and the test
     * becomes an OR. For example, -3.5 becomes ≈ 2.783, so items with angle ≥ 2.783 or ≤ hLat
     * count as in view.
     */
    private void collectVisible(float lLat, float hLat) {
        boolean wrapped = false;

        inViewItems.clear();
        if (lLat < -Projection.PI) {
            lLat += Projection.TWO_PI;
            wrapped = true;
        }
        if (hLat > Projection.PI) {
            hLat -= Projection.TWO_PI;
            wrapped = true;
        }
        for (ARItem item : visibleItems) {
            boolean newVis;

            if (wrapped) {
                newVis = item.angle >= lLat || item.angle <= hLat;
            } else {
                newVis = item.angle >= lLat && item.angle <= hLat;
            }
            item.setInView(newVis);
            if (item.isOnScreen()) {
                inViewItems.add(item);
            }
        }
    }

    /**
     * The mode-0 backdrop consumes pending images, and then any pending render target is applied.
     * Only the unqueued per-frame call asks for a render.
     */
    private void prepareFrame(boolean queued) {
        if (this.mode == 0 && this.refMode != null) {
            this.applyPendingTextures(queued);
        }
        this.applyPendingSurface(queued);
        if (!queued) {
            requestRender();
        }
    }
    /*
        selects the inViewItems item nearest to the compass given as "yaw"
     */
    private ARItem findNearest(float yaw) {
        // Linear scan starting at index 1 because element 0 seeds the best candidate; items are
        // compared against the negated yaw.
        int i = 1;
        int n = inViewItems.size();

        if (n > 0) {
            ARItem next;
            ARItem nearest = inViewItems.get(0);
            float d2;
            float d = wrapDistance(Math.abs(nearest.angle - (-yaw)));

            for (; i < n; i++) {
                next = inViewItems.get(i);
                d2 = wrapDistance(Math.abs(next.angle - (-yaw)));
                if (d2 < d) {
                    d = d2;
                    nearest = next;
                }
            }
            return nearest;
        } else {
            return null;
        }
    }
    /**
     * Folds an absolute angle difference into [0, π]; for example 5.5 becomes 2π - 5.5 ≈ 0.783.
     */
    private float wrapDistance(float d) {
        return !(d < Projection.PI) ? ((float) Projection.TWO_PI - d) : d;
    }

    /**
     * Resets the texture-binding cache so that the first bindTexture of the frame issues a real GL
     * call. It also rebinds the shared quad buffers and sets the culling and blend state used by
     * the draw calls that follow.
     */
    private void beginFrame() {

        this.updateFrame();
        boundTexture = 0;
        GLES20.glBindBuffer(34963/*GL_ELEMENT_ARRAY_BUFFER*/, bufferIds[0]);
        GLES20.glBindBuffer(34962/*GL_ARRAY_BUFFER*/, bufferIds[1]);
        // Attribute 1 holds two floats per vertex, so the stride is 8 bytes.
        GLES20.glVertexAttribPointer(1, 2, 5126/*GL_FLOAT*/, false, 8, 0);
        GLES20.glDisable(3042/*GL_BLEND*/);
        GLES20.glDisable(2929 /*GL_DEPTH_TEST*/);
        GLES20.glClear(16384/*GL_COLOR_BUFFER_BIT*/);
        GLES20.glActiveTexture(33984/*GL_TEXTURE0*/);
        GLES20.glEnable(2884/*GL_CULL_FACE*/);
        GLES20.glFrontFace(2305/*GL_CCW*/);
        GLES20.glCullFace(1029/*GL_BACK*/);
        GLES20.glBlendFunc(1/*GL_ONE*/, 771/*GL_ONE_MINUS_SRC_ALPHA*/);
    }

    /**
     * Posts only when textures are loaded and the render target links are settled.
     */
    final void requestRender() {
        if (ready && linksReady) {
            this.mainHandler.post(new TapRunnable(this));
        }
    }

    private void clearSelection() {
        for (ARItem previous: selectedItems) {
            previous.setSelected(false);
        }

        this.selectedItems.clear();
    }

    private void scheduleFrame() {
        this.mainHandler.post(this.frameTask);
    }

    /**
     * Compiles two vertex shaders and one fragment shader shared by both programs. Attribute
     * locations 0 and 1 are bound before linking so both programs share one vertex layout.
     * currentProgram is set to -1 so that the final useProgram(0) really switches programs.
     */
    private void initPrograms() {
        currentProgram = -1;
        for (int i = 0; i < programIds.length; i++) {
            programIds[i] = 0;
        }
        int textVertexShader = GlMath.compileShader(GLES20.GL_VERTEX_SHADER, context.getString(R.string.shaderAR));
        // compileShader signals failure with GL_FALSE, which leaves the program ids at 0.
        if (textVertexShader != GLES20.GL_FALSE) {
            int atlasVertexShader = GlMath.compileShader(GLES20.GL_VERTEX_SHADER, context.getString(R.string.atlasShaderAR));
            if (atlasVertexShader != GLES20.GL_FALSE) {
                int fragShader = GlMath.compileShader(GLES20.GL_FRAGMENT_SHADER, context.getString(R.string.shaderFragment));
                if (fragShader == GLES20.GL_FALSE) {
                    return;
                }
                int programObject = GLES20.glCreateProgram();
                programIds[0] = programObject;
                GLES20.glAttachShader(programObject, textVertexShader);
                GLES20.glAttachShader(programObject, fragShader);
                GLES20.glBindAttribLocation(programObject, 0, "a_position");
                GLES20.glBindAttribLocation(programObject, 1, "a_texCoord");
                GlMath.linkProgram(programObject);
                uniformIds[0] = GLES20.glGetUniformLocation(programObject, "u_mvpMatrix");
                uniformIds[1] = GLES20.glGetUniformLocation(programObject, "s_texture");
                GLES20.glDeleteShader(textVertexShader);


                programIds[1] = programObject = GLES20.glCreateProgram();
                GLES20.glAttachShader(programObject, atlasVertexShader);
                GLES20.glAttachShader(programObject, fragShader);
                GLES20.glBindAttribLocation(programObject, 0, "a_position");
                GLES20.glBindAttribLocation(programObject, 1, "a_texCoord");
                GlMath.linkProgram(programObject);
                uniformIds[2] = GLES20.glGetUniformLocation(programObject, "u_mvpMatrix");
                uniformIds[3] = GLES20.glGetUniformLocation(programObject, "u_offsetAtlas");
                uniformIds[4] = GLES20.glGetUniformLocation(programObject, "u_sizeAtlas");
                uniformIds[5] = GLES20.glGetUniformLocation(programObject, "s_texture");
                GLES20.glDeleteShader(atlasVertexShader);
                GLES20.glDeleteShader(fragShader);

                useProgram(0);
            }
        }
    }

    /**
     * Creates the index buffer and the texture-coordinate buffer and points attribute 1 at the
     * latter.
     */
    private void initBuffers() {
        GLES20.glGenBuffers(2, bufferIds, 0);
        GLES20.glBindBuffer(34963, bufferIds[0]);
        GLES20.glBufferData(34963, indexBuffer.capacity() * 2, indexBuffer, 35044);
        GLES20.glBindBuffer(34963, bufferIds[1]);
        GLES20.glBufferData(34963, texCoordBuffer.capacity() * 4, texCoordBuffer, 35044);
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glBindBuffer(34962, bufferIds[1]);
        GLES20.glVertexAttribPointer(1, 2, 5126, false, 8, 0);
    }

    /**
     * Detaches the view from the atlas and loads the marker textures into it. It then sets
     * linksReady, and surfaceReleased enables marker drawing in onDrawFrame.
     */
    final void releaseSurface() {
        if (this.renderTarget != null) {
            this.renderTarget.setView(null); // clear the view
            if (this.markerRenderer != null) {
                this.markerRenderer.loadTextures(this.renderTarget);
            }
        }
        this.linksReady = true;
        this.surfaceReleased = true;
    }

    /**
     * Returns 0 for a null bitmap. Otherwise it creates a texture with linear filtering and edge
     * clamping and leaves it bound through the cache.
     */
    int uploadTexture(Bitmap bitmap) {
        if (bitmap == null) return 0;
        int[] textureId = new int[1];
        GLES20.glGenTextures(1, textureId, 0);
        bindTexture(textureId[0]);
        GLUtils.texImage2D(3553/*GL_TEXTURE_2D*/, 0, bitmap, 0);
        GLES20.glTexParameteri(3553/*GL_TEXTURE_2D*/, 10241/*GL_TEXTURE_MIN_FILTER*/, 9729/*GL_LINEAR*/);
        GLES20.glTexParameteri(3553/*GL_TEXTURE_2D*/, 10240/*GL_TEXTURE_MAG_FILTER*/, 9729/*GL_LINEAR*/);
        GLES20.glTexParameteri(3553/*GL_TEXTURE_2D*/, 10242/*GL_TEXTURE_WRAP_S*/, 33071/*GL_CLAMP_TO_EDGE*/);
        GLES20.glTexParameteri(3553/*GL_TEXTURE_2D*/, 10243/*GL_TEXTURE_WRAP_T*/, 33071/*GL_CLAMP_TO_EDGE*/);
        return textureId[0];
    }

    /**
     * An id of 0 creates a new texture. A non-zero id is reused for the new pixels, and a null
     * bitmap with a non-zero id yields 0.
     */
    int uploadTextureTo(Bitmap bitmap, int texId) {
        int result;
        if (texId == 0) {
            result = uploadTexture(bitmap);
        } else if (bitmap != null) {
            this.bindTexture(texId);
            GLUtils.texImage2D(3553/*GL_TEXTURE_2D*/, 0, bitmap, 0);
            result = texId;
        } else {
            result = 0;
        }
        return result;
    }

    // setters and getters
    BitmapFilter getScene() {
        return scene;
    }

    /**
     * Marks the view matrix for rebuilding so updateCamera reruns lookAt on the next frame even if
     * lon/lat did not change.
     */
    void setYaw(float lon) {
        if (lens.getRotation() != lon) {
            lens.setRotation(lon);
            matrixDirty = true;
        }
    }

    /**
     * Writes the atlas program's offset and size uniforms, so program 1 must be active.
     */
    void setUniformOffsetSize(float x, float y, float w, float h) {
        GLES20.glUniform2f(uniformIds[3], x, y);
        GLES20.glUniform2f(uniformIds[4], w, h);
    }

    void deleteTexture(int id) {
        if (id != 0) {
            GLES20.glDeleteTextures(1, new int[] { id }, 0);
        }
    }

    public float getTextSize() {
        return markerRenderer.getBaseTextSize();
    }

    public void setTextSize(float textSize) {
        markerRenderer.setBaseTextSize(textSize);
    }

    public void setTypeface(Typeface typeface) {
        markerRenderer.setLabelTypeface(typeface);
    }

    void setLookAt(com.meldetec.library.extensions.geometry.Point lookat) {
        lens.setPosition(lookat);
    }

    void setScene(BitmapFilter scene) {
        this.scene = scene;
        if (this.markerRenderer != null) {
            this.markerRenderer.setCache(scene);
        }
    }

    void setRenderTarget(TextureAtlas texture) {
        this.renderTarget = texture;
        this.surfaceReleased = false;
        this.surfacePending = texture != null;
    }

    /**
     * Under the index lock, unplaced static items go to staticItems and other unplaced items are
     * flagged deferred. Placed items go into the index at level 18. The first item's near image
     * sets the marker scale, and marker opacity is 1 in mode 0 and 0 otherwise. A null list still
     * empties everything and forces a re-query.
     */
    public void setItems(List<ARItem> items) {
        synchronized (this.objectIndex) {
            objectIndex.clear();
            staticItems.clear();
            this.deferredItems.clear();
            if (items != null) {
                for (ARItem item : items) {
                    if (item.isUnplaced()) {
                        if (item.isStatic()) {
                            staticItems.add(item);
                        } else {
                            item.setDeferred(true);
                            this.deferredItems.add(item);
                        }
                    } else {
                        this.objectIndex.insert(item, Coordinate.of(item.getPosition(), 0), 18);
                    }
                }
                if (items.size() > 0) {
                    com.meldetec.library.extensions.texture.Texture sample = items.get(0).imageNear;
                    if (sample != null) {
                        this.markerRenderer.updateScale(sample.getWidth());
                        this.markerRenderer.updateUnits(sample.getWidth(), sample.getHeight());
                    }
                    this.markerRenderer.setOpacity(mode == 0 ? 1.0f : 0.0f);
                }
                this.objectIndex.prune();
            }
            needsUpdate = true;
            this.visibleRegion.copyFrom(new com.meldetec.library.extensions.geometry.MeshBuilder(-1, -1, -1, -1, 18)); // forces the visible region to be recomputed
        }
    }

    void setMvpMatrix(float[] matrix) {
        GLES20.glUniformMatrix4fv(mvpUniform, 1, false, matrix, 0);
    }

    /**
     * Copies exactly as many files as imageFiles holds, six, and marks them for the next frame's
     * texture update.
     */
    void setImageFiles(File[] array) {
        if (imageFiles == null) {
            imageFiles = new File[6];
        }
        System.arraycopy(array, 0, this.imageFiles, 0, this.imageFiles.length);
        imagesPending = true;
    }

    /**
     * Locks the lens because onDrawFrame copies it into the camera under the same lock.
     */
    boolean moveView(float yaw, float pitch) {
        synchronized (lens) {
            return lens.setLonLat(yaw, pitch);
        }
    }

    /**
     * Selects just this item, or clears the selection when item is null. Unlike the tap path, it
     * runs updateTask directly on the calling thread.
     */
    boolean applyOverlay(ARItem item) {
        boolean changed;

        synchronized (objectIndex) {
            changed = this.selectedItems.size() != 1 || this.selectedItems.get(0) != item;
            if (changed) {
                for (ARItem previous: selectedItems) {
                    previous.setSelected(false);
                }
                this.selectedItems.clear();
                if (item != null) {
                    item.setSelected(true);
                    this.selectedItems.add(item);
                }
            }
        }
        if (hasHit || changed) {
            this.updateTask.run();
        }
        return true;
    }

    /**
     * Returns false for a null texture. Otherwise it binds the atlas texture and lets it set the
     * offset and size uniforms.
     */
    boolean applyAtlas(com.meldetec.library.extensions.texture.Texture item) {
        if (item == null) {
            return false;
        } else {
            bindTexture(item.getTextureId());
            item.bindUniforms(uniformIds[3], uniformIds[4]);
            return true;
        }
    }

    float getFov() {
        return fov;
    }

    ARItem identity(ARItem item) {
        return item;
    }

    /**
     * Converts screen pixels to normalized device coordinates, with y pointing up. With a width of
     * 1000, sx 750 gives x 0.5, and sy 0 gives y 1. The walk runs from the end of inViewItems; the
     * listener may reject a hit so that the search continues underneath. Without multiSelect the
     * first accepted hit ends the search.
     */
    void onTap(float sx, float sy) {
        if (markerRenderer == null) return;
        JGARView v = view;
        ARViewListener listener = (v != null) ? v.getListener() : null;
        float x = (sx - 0.5f * viewWidth) * 2f / viewWidth;
        float y = (0.5f * viewHeight - sy) * 2f / viewHeight;
        ArrayList<ARItem> selection = new ArrayList<>();
        ListIterator<ARItem> it = inViewItems.listIterator(inViewItems.size());

        while (it.hasPrevious()) {
            ARItem overlay = it.previous(); // we must start looking for the nearest to the screen
            if (!overlay.isEnabled()) {
                continue;
            }
            if (markerRenderer.hitTest(overlay, x, y, this)) {
                if (listener == null || listener.onMarkerTouched(view, overlay)) {
                    selection.add(overlay);
                } else {
                    // continue searching for other overlays underneath
                    continue;
                }
                if (!multiSelect) {
                    break; // we got an valid hit. stop searching
                }
            }
        }
        this.hasHit = selection.size() > 0;
        if (!hasHit && autoSelect) {
            // if there are not any overlays to select, forced to get one if autoSelect is true
            ARItem elegible = findNearest(getYaw());

            if (elegible != null) {
                selection.add(elegible);
            }
        }
        if (replaceSelection(selection)) {
            JGARView view = this.view;
            if (view != null) {
                view.requestRedraw();
            }
        }
    }

    /**
     * Mode 0 recomputes the fields of view; mode 1 only refreshes the projection scales. Returns
     * whether the zoom changed.
     */
    boolean setZoom(float zoom) {
        if (zoom != this.zoom) {
            this.zoom = zoom;
            if (mode == 0) {
                applyZoomFov();
            } else if (mode == 1) {
                refreshProjection();
            }
            return true;
        }
        return false;
    }

    float[] getMatrix(int id) {
        return matrices[id];
    }

    float getScaleX() {
        return projScaleX;
    }

    public void setRoll(float roll) {
        lens.setTilt(roll);
    }

    /**
     * Caches the active program and points mvpUniform at that program's matrix slot for
     * setMvpMatrix. An unknown id returns before mvpUniform is updated.
     */
    void useProgram(int pid) {
        if (currentProgram != pid) {
            currentProgram = pid;
            GLES20.glUseProgram(programIds[currentProgram]);
            int indexMVP;

            switch (pid) {
                case 0: // textures
                    GLES20.glUniform1i(uniformIds[1], 0); // Texture unit 0 is for base images
                    indexMVP = uniformIds[0];
                    break;
                case 1: // atlas
                    GLES20.glUniform1i(uniformIds[5], 0); // Texture unit 0 is for base images
                    indexMVP = uniformIds[2];
                    break;
                default:
                    return;
            }
            mvpUniform = indexMVP;
        }
    }

    float getScaleY() {
        return projScaleY;
    }

    /**
     * Only mode 0 derives view angles from fov right away.
     */
    void setFov(float fov) {
        this.fov = fov;
        if (mode == 0) {
            applyZoomFov();
        }
    }

    /**
     * Skips redundant binds; beginFrame and onSurfaceCreated reset the cache to 0.
     */
    void bindTexture(int id) {
        if (boundTexture != id) {
            boundTexture = id;
            GLES20.glBindTexture(3553/*GL_TEXTURE_2D*/, id);
        }
    }

    public Typeface getTypeface() {
        return markerRenderer.getTypeface();
    }

    void setMode(int mode) {
        this.mode = mode;
    }

    float getMaxSize() {
        return maxSize;
    }

    void setMaxSize(float maxSize) {
        this.maxSize = maxSize;
    }

    float getMinSize() {
        return minSize;
    }

    void setMinSize(float minSize) {
        this.minSize = minSize;
    }

    float getYaw() {
        return lens.lon;
    }

    void setCameraZoom(float zoom) {
        camera.setZoom(zoom);
    }

    float getViewAngle() {
        return lens.getViewAngle();
    }

    void setViewDistance(float distance) {
        lens.setDistance(distance);
    }

    TextureAtlas getRenderTarget() {
        return renderTarget;
    }

    void setFarScale(float scaleFar) {
        this.scaleFar = scaleFar;
    }

    int getMode() {
        return mode;
    }

    void setNearScale(float scaleNear) {
        this.scaleNear = scaleNear;
    }

    double getAspect() {
        return lens.getAspect();
    }

    float getPitch() {
        return lens.lat;
    }

    float getViewAngleY() {
        return lens.getViewAngleY();
    }

    /**
     * Sleeps off the rest of the frame interval; for example, with the last frame at 1000 ms, now
     * 1010 and a 16 ms interval, it sleeps 6 ms. An interrupt skips the frame without moving
     * lastFrameTime. Markers are drawn only after the render target has been released to the
     * marker renderer, and scheduleFrame then posts the next frame task.
     */
    @Override
    public void onDrawFrame(GL10 unused) {
        long now = AnimationUtils.currentAnimationTimeMillis();
        // limit the number of frames
        if ((now - lastFrameTime) < frameIntervalMs) {
            try {
                sleptTime += (lastFrameTime + frameIntervalMs - now);
                Thread.sleep(lastFrameTime + frameIntervalMs - now);
            } catch (InterruptedException ex) {
                return;
            }
        }
        lastFrameTime = now;

        JGARView v = this.view;
        if (v != null) {
            v.update();
        }

        synchronized (lens) {
            camera.applyState(lens);
        }
        beginFrame();
        prepareFrame(false);
        if (this.mode == 0 && this.refMode != null) {
            this.refMode.draw(camera, this);
        }
        if (updatesEnabled && surfaceReleased) {
            if (this.markerRenderer != null) {
                this.markerRenderer.drawMarkers(inViewItems, this);
            }
        }
        scheduleFrame();
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int w, int h) {
        // Sets the viewport, the ortho matrix and the fields of view for the new size.
        setViewportSize(w, h);
    }

    /**
     * A new GL context invalidates the bound texture, programs and buffers, so all are rebuilt
     * here. Pending images and surfaces are queued through prepareFrame(true) instead of being
     * handled inline.
     */
    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        boundTexture = 0;
        initPrograms();
        initBuffers();
        this.deleteCachedTexture();
        this.prepareFrame(true);
        if (this.refMode != null) {
            this.refMode.onSurfaceCreated();
        }
        if (this.markerRenderer != null) {
            this.markerRenderer.createBuffers();
        }
    }

    float getFarScale() {
        return scaleFar;
    }

    float getNearScale() {
        return scaleNear;
    }

    /*
        Gets the zoom factor
     */
    public float getZoom() {
        return zoom;
    }

    /*
        Empties the current overlay
     */
    public void clearOverlay() {
        if (markerRenderer != null) markerRenderer.release();
    }
}
