/*
 * Keeps the map view state: a center point, a rotation in radians, a view size in pixels and a
 * zoom whose resolution (map units per pixel) is baseResolution / 2^zoom. It uses that state to
 * convert points between map and screen space. Changes to center, size, rotation or zoom set dirty
 * flags; while autoUpdate is on each request is applied at once, and after suspendUpdates it waits
 * for flushUpdates or resumeUpdates. flushUpdates resolves the target zoom first, because that can
 * change the resolution, and then rebuilds the world size, corners and bounding box from it.
 * Cached cosine and sine of the rotation feed every rotated conversion.
 */
package com.meldetec.library.extensions.map;

import android.graphics.PointF;

import com.meldetec.library.extensions.geometry.BoundingBox;
import com.meldetec.library.extensions.geometry.Point;
import com.meldetec.library.extensions.geometry.Projection;

//Map navigable view points
public class MapCamera {
    private Point center = new Point(0, 0);
    private BoundingBox bounds = new BoundingBox();
    /**
     * View corners in map units, written only by updateBounds when rotated; before rotation they
     * run around the rectangle as 0 (-w,+h), 1 (+w,+h), 2 (+w,-h), 3 (-w,-h) about the center.
     */
    private Point[] corners = new Point[4];
    private float rotation;
    /**
     * View size in pixels, as given to the constructor or setViewSize.
     */
    private float scaleX, scaleY;
    /**
     * targetZoom is the requested zoom, kept unclamped; zoom is the value updateZoom resolved from
     * it; invResolution caches 1 / resolution for the map-to-screen methods.
     */
    private double zoom, targetZoom, resolution, invResolution, minZoom, maxZoom, baseResolution;
    private boolean rotated, zoomLimited, linearZoom, limitZoom, boundsDirty, zoomDirty, autoUpdate;
    private double worldWidth, worldHeight;
    private double cosine, sine;

    /**
     * Leaves autoUpdate false and every number zero; the copy constructor relies on copyFrom to
     * fill the rest.
     */
    public MapCamera() {
        for (int i = 0; i < 4; i++) corners[i] = new Point(0, 0);
    }

    public MapCamera(Point c, float w, float h, double zoom, int tileSize, float rot) {
        this();
        autoUpdate = true;
        center.x = c.x; center.y = c.y;
        // Resolution at zoom 0; with tileSize 256 it is the constant divided by 256, and at zoom 2
        // the resolution is a quarter of that.
        baseResolution = 4.007501668557849E07 / (double) tileSize;
        scaleX = w; scaleY = h;
        this.zoom = zoom;
        targetZoom = zoom;
        resolution = baseResolution / Math.pow(2, this.zoom);
        invResolution = 1.0 / resolution;
        rotation = rot;
        // An angle of exactly 0 lets every conversion skip the trigonometric branch.
        rotated = rotation != 0;
        updateRotation();
        minZoom = 0;
        maxZoom = 28;
        limitZoom = false;
        linearZoom = false;
        // autoUpdate is already on, so world size and bounds are built here; the initial zoom is
        // not clamped to the 0..28 range set just above.
        requestBoundsUpdate();
    }

    public MapCamera(MapCamera camera) {
        this();
        copyFrom(camera);
    }

    /**
     * Anything requested while suspended is applied here, zoom before bounds.
     */
    public void resumeUpdates() { autoUpdate = true; flushUpdates(); }

    public PointF toScreen(Point p) {
        PointF screen = new PointF();
        toScreenInto(p, screen);
        return screen;
    }

    /**
     * Gives the pixel offset from the view center, keeps the map's y direction and rotates by
     * +rotation; unrotated example: resolution 10, center (100,200), p (150,180) gives (5,-2).
     */
    public PointF toScreenInto(Point p, PointF out) {
        if (rotated) {
            double offsetX = (p.x - center.x) * invResolution;
            double offsetY = (p.y - center.y) * invResolution;
            out.set((float) (offsetX * cosine - offsetY * sine), (float) (offsetX * sine + offsetY * cosine));
        }
        else
            out.set((float) ((p.x - center.x) * invResolution), (float) ((p.y - center.y) * invResolution));
        return out;
    }

    /**
     * Same result as the unrotated branch of toScreenInto, whatever the rotation.
     */
    public PointF toScreenUnrotated(Point p, PointF out) {
        out.set((float) ((p.x - center.x) * invResolution), (float) ((p.y - center.y) * invResolution));
        return out;
    }

    public PointF toScreenScaled(Point p, float offsetX, float offsetY, float scale) {
        PointF screen = new PointF();
        toScreenScaledInto(p, offsetX, offsetY, screen, scale);
        return screen;
    }

    /**
     * Flips y so larger map y moves up the screen, multiplies by scale, rotates opposite to
     * toScreenInto, then adds the offset; example: resolution 10, scale 1, center (0,0), offset
     * (540,960), p (100,50) gives (550,955).
     */
    public PointF toScreenScaledInto(Point p, float offsetX, float offsetY, PointF out, float scale) {
        if (rotated) {
            double x = (p.x - center.x) * invResolution * scale;
            double y = (center.y - p.y) * invResolution * scale;
            out.set(offsetX + (float) (x * cosine + y * sine), offsetY + (float) (y * cosine - x * sine));
        }
        else
            out.set(offsetX + (float) ((p.x - center.x) * invResolution * scale), offsetY + (float) ((center.y - p.y) * invResolution * scale));
        return out;
    }

    /**
     * The screen values are read as pixel offsets from the view center, with y pointing down, not
     * as absolute screen pixels.
     */
    public Point toMapCoords(float screenX, float screenY) {
        Point p = new Point(0, 0);
        offsetMapPoint(p, screenX, screenY);
        return p;
    }

    public Point offsetPoint(Point c, float x, float y){
        Point p = new Point(0, 0);
        offsetMapPointInto(c, x, y, p);
        return p;
    }

    // Writes into out the map point at the given offset from the view center
    public Point offsetMapPoint(Point out, float x, float y) {
        // The rotated branch equals toMapFromScreenInto with zero offsets; unrotated example: x 3,
        // y 4, resolution 10 give (center.x + 30, center.y - 40).
        if (rotated)
            out.set(center.x + x * resolution * cosine - y * resolution * sine, center.y - y * resolution * cosine - x * resolution * sine);
        else
            out.set(center.x + x * resolution, center.y - y * resolution);
        return out;
    }

    /**
     * Same formula as offsetMapPoint, but measured from the given point c instead of the view
     * center.
     */
    public Point offsetMapPointInto(Point c, float x, float y, Point out){
        if (rotated)
            out.set(c.x + x * resolution * cosine - y * resolution * sine, c.y - x * resolution * sine - y * resolution * cosine);
        else
            out.set(c.x + x * resolution, c.y - y * resolution);
        return out;
    }

    public Point toMapFromScreen(PointF screen, float offsetX, float offsetY) {
        Point map = new Point(0, 0);
        toMapFromScreenInto(screen, offsetX, offsetY, map);
        return map;
    }

    /**
     * Exact inverse of toScreenScaledInto at scale 1; unrotated example: resolution 10, center
     * (0,0), offsets (540,960), screen (640,960) gives (1000,0).
     */
    public Point toMapFromScreenInto(PointF screen, float offsetX, float offsetY, Point map) {
        if (rotated)
            map.set(center.x + (screen.x - offsetX) * resolution * cosine + (offsetY - screen.y) * resolution * sine,
                    center.y - (screen.x - offsetX) * resolution * sine + (offsetY - screen.y) * resolution * cosine);
        else
            map.set(center.x + (screen.x - offsetX) * resolution, center.y + (offsetY - screen.y) * resolution);
        return map;
    }

    /**
     * Copies the dirty flags and autoUpdate too, so deferred work moves over with the state;
     * corners are copied only when the source is rotated, otherwise this camera keeps its own.
     */
    public void copyFrom(MapCamera camera) {
        autoUpdate = camera.autoUpdate;
        center.x = camera.center.x; center.y = camera.center.y;
        rotation = camera.rotation;
        cosine = camera.cosine; sine = camera.sine;
        bounds.set(camera.bounds);
        scaleX = camera.scaleX; scaleY = camera.scaleY;
        zoom = camera.zoom;
        resolution = camera.resolution;
        invResolution = camera.invResolution;
        minZoom = camera.minZoom; maxZoom = camera.maxZoom;
        baseResolution = camera.baseResolution;
        worldWidth = camera.worldWidth;
        worldHeight = camera.worldHeight;
        boundsDirty = camera.boundsDirty;
        targetZoom = camera.targetZoom;
        zoomDirty = camera.zoomDirty;
        zoomLimited = camera.zoomLimited;
        limitZoom = camera.limitZoom;
        linearZoom = camera.linearZoom;
        rotated = camera.rotated;
        if (rotated) {
            for (int i = 0; i < 4; i++) {
                corners[i].x = camera.corners[i].x;
                corners[i].y = camera.corners[i].y;
            }
        }
    }

    /**
     * Reads no state but baseResolution, so it gives the same answer whatever the current zoom.
     */
    public double zoomForResolution(double resolution) {
        return Math.log(baseResolution / resolution) * Projection.INV_LN2;
    }

    /**
     * Returns the internal Point itself; writing to it skips requestBoundsUpdate, so bounds and
     * corners are not rebuilt.
     */
    public Point getCenter() {
        return center;
    }

    /**
     * Reports the soft-limit setting limitZoom, not zoomLimited, the outcome of the last zoom
     * update.
     */
    public boolean isZoomLimited() {
        return limitZoom;
    }

    public void suspendUpdates() {
        autoUpdate = false;
    }

    /**
     * Copies the coordinates, so the caller's Point is not kept.
     */
    public void setCenterPoint(Point p) {
        center.x = p.x; center.y = p.y;
        requestBoundsUpdate();
    }

    /** Moves the center by the given deltas. */
    public void setCenter(double centerX, double centerY) {
        center.offset(centerX, centerY);
        requestBoundsUpdate();
    }

    public double getMaxZoom() {
        return maxZoom;
    }

    /**
     * If the target was at or above the old maximum, or is above the new one, it is re-submitted
     * so the new limit takes effect.
     */
    public void setMaxZoom(double limit) {
        if (maxZoom != limit) {
            // Example: target 24 had been clamped to zoom 20; raising the maximum to 22 re-submits
            // 24, and zoom becomes 22.
            boolean atLimit = targetZoom >= maxZoom || targetZoom > limit;
            maxZoom = limit;
            if (atLimit)
                setTargetZoom(targetZoom);
        }
    }

    public double getMinZoom() {
        return minZoom;
    }

    public void setMinZoom(double lowLimit) {
        if (minZoom != lowLimit) {
            minZoom = lowLimit;
            // Only a target now below the new minimum is re-submitted.
            if (targetZoom < minZoom) setTargetZoom(targetZoom);
        }
    }

    /**
     * Scales the current resolution relative to itself, so 0.5 halves it and zoom is recomputed
     * from the result; targetZoom is left unchanged, so the next zoom update overrides this.
     */
    public void setScale(double newScale) {
        // A near-zero factor jumps straight to maxZoom instead of shrinking the resolution.
        if (newScale < 1e-07) {
            zoom = maxZoom;
            resolution = baseResolution / Math.pow(2, zoom);
            invResolution = 1.0D / resolution;
        } else {
            resolution *= newScale;
            invResolution = 1.0D / resolution;
            zoom = Math.log(baseResolution / resolution) * Projection.INV_LN2;
        }
        requestBoundsUpdate();
    }

    public void setTargetZoom(double targetZoom) {
        this.targetZoom = targetZoom;
        requestZoomUpdate();
    }

    /**
     * Exact comparison of world size and center; the world size already includes the resolution,
     * but rotation is not compared, and both values change only when bounds are flushed.
     */
    public boolean sameViewAs(MapCamera camera) {
        return worldWidth == camera.worldWidth && worldHeight == camera.worldHeight && center.equals(camera.center);
    }

    public boolean sameRotationAs(MapCamera camera) {
        return rotation == camera.rotation;
    }

    public boolean sameZoomAs(MapCamera camera) {
        return zoom == camera.zoom;
    }

    public double resolutionAt(double z) {
        return baseResolution / Math.pow(2, z);
    }

    public double getBoundsHeight() {
        return bounds.height();
    }

    public double getBoundsWidth() {
        return bounds.width();
    }

    public BoundingBox getBounds() {
        return bounds;
    }

    /**
     * Rotates the stored corners again about the origin (0,0), not about the center, and fits the
     * given box around them; it allocates four points on each call.
     */
    public BoundingBox computeBounds(BoundingBox box) {
        Point[] rotatedPoints = new Point[4];
        for (int i = 0; i < 4; i++)
            rotatedPoints[i] = new Point(corners[i].x * cosine - corners[i].y * sine, corners[i].x * sine + corners[i].y * cosine);
        box.setFromPoints(rotatedPoints);
        return box;
    }

    public double getSine() {
        return sine;
    }

    public double getCosine() {
        return cosine;
    }

    public double getZoom() {
        return zoom;
    }

    public boolean isRotated() {
        return rotated;
    }

    public double getResolution() {
        return resolution;
    }

    public float getRotation() {
        return rotation;
    }

    /**
     * Only a different angle triggers updateRotation and its bounds rebuild.
     */
    public void setRotation(float rotation) {
        if (this.rotation != rotation) {
            this.rotation = rotation;
            rotated = this.rotation != 0;
            updateRotation();
        }
    }

    public double getWorldHeight() {
        return worldHeight;
    }

    public double getWorldWidth() {
        return worldWidth;
    }

    /**
     * An unchanged size does nothing, so bounds are rebuilt only when the view size really
     * changes.
     */
    public void setViewSize(float width, float height) {
        if (scaleY != height || scaleX != width) {
            scaleY = height;
            scaleX = width;
            requestBoundsUpdate();
        }
    }

    /**
     * Zoom comes first, because updateZoom can change the resolution and mark bounds dirty, which
     * updateBounds then uses.
     */
    public void flushUpdates() {
        updateZoom();
        updateBounds();
    }

    /**
     * With limitZoom off, the target is clamped to [minZoom, maxZoom]. With it on, zoomLimited is
     * set and the overshoot is kept as is (linearZoom) or damped: maxZoom 18 with target 27 gives
     * 18 + log10(10) = 19.
     */
    private void updateZoom() {
        if (zoomDirty) {
            double zz = targetZoom;
            zoomLimited = false;
            if (zz < minZoom) {
                zoomLimited = limitZoom;
                // Mirror of the upper case: minZoom 2 with target -7 gives 2 - log10(10) = 1.
                zz = zoomLimited ? (linearZoom ? zz : (minZoom - Math.log10(1 + minZoom - zz))) : minZoom;
            } else if (zz > maxZoom) {
                zoomLimited = limitZoom;
                zz = zoomLimited ? (linearZoom ? zz : (maxZoom + Math.log10(1 + zz - maxZoom))) : maxZoom;
            }
            // Resolution and bounds are touched only when the resolved zoom actually moves.
            if (zz != zoom) {
                zoom = zz;
                resolution = baseResolution / Math.pow(2, zoom);
                invResolution = 1.0 / resolution;
                requestBoundsUpdate();
            }
            zoomDirty = false;
        }
    }

    /**
     * Example: resolution 2 and view 1080×1920 give a 2160×3840 world, with unrotated bounds at
     * center ±1080 and ±1920. When rotated, the box encloses the rotated corners and so is larger
     * than the world size.
     */
    private void updateBounds() {
        if (boundsDirty) {
            double halfWidth, halfHeight;
            worldWidth = resolution * (double) scaleX; worldHeight = resolution * (double) scaleY;
            halfWidth = worldWidth * 0.5; halfHeight = worldHeight * 0.5;
            if (rotated) {
                corners[0].x =  center.x - halfWidth * cosine - halfHeight * sine; corners[0].y = center.y - halfWidth * sine + halfHeight * cosine;
                corners[1].x = center.x + halfWidth * cosine - halfHeight * sine; corners[1].y = center.y + halfWidth * sine + halfHeight * cosine;
                corners[3].x = center.x - halfWidth * cosine + halfHeight * sine; corners[3].y = center.y - halfWidth * sine - halfHeight * cosine;
                corners[2].x = center.x + halfWidth * cosine + halfHeight * sine; corners[2].y = center.y + halfWidth * sine - halfHeight * cosine;
                bounds.setFromPoints(corners);
            }
            else {
                bounds.minX = center.x - halfWidth; bounds.maxX = center.x + halfWidth;
                bounds.minY = center.y - halfHeight; bounds.maxY = center.y + halfHeight;
            }
            boundsDirty = false;
        }
    }

    private void requestZoomUpdate() {
        zoomDirty = true;
        if (autoUpdate) { updateZoom(); }
    }

    /**
     * With autoUpdate off this only marks the work; flushUpdates does it later.
     */
    private void requestBoundsUpdate() {
        boundsDirty = true;
        if (autoUpdate) { updateBounds(); }
    }

    /**
     * A rotation of exactly zero is given cos 1 and sin 0 without calling the trigonometric
     * functions.
     */
    private void updateRotation() {
        if (rotated) {
            cosine = Math.cos(rotation);
            sine = Math.sin(rotation);
        }
        else { sine = 0; cosine = 1.0; }
        requestBoundsUpdate();
    }
}
