/*
 * Front end to a MapCamera that records the requested center, rotation, zoom and view size and
 * pushes them to the camera, either at once or, between beginBatch and endBatch, when endBatch
 * runs. Each push goes through applyPending into the camera setters and then refresh. When layer
 * fitting is active, refresh keeps the current layer if it holds the whole view; otherwise it
 * picks a layer that does, then one holding the center, then the one whose center is nearest, and
 * asks it to adjust the view. setCurrentLayer re-derives the camera's zoom range from the chosen
 * layer and re-submits the target zoom.
 */
package com.meldetec.library.extensions.map;

import android.graphics.PointF;
import android.util.Pair;

import com.meldetec.library.extensions.geometry.Point;
import com.meldetec.library.extensions.geometry.Projection;

import java.util.ArrayList;
import java.util.Iterator;

public class MapController {
    /**
     * Controller zoom limits; the camera's own limits may be narrower, set from the current layer.
     */
    private double minZoom, maxZoom;
    private float rotation;
    private double targetZoom;
    private Point center = new Point(0, 0);
    private Point savedCenter = new Point(0, 0);
    /**
     * The changed flags mark values still to be pushed to the camera; updates is false while a
     * batch is open.
     */
    private boolean layerChanged, zoomClamped, clampFlag, layersSet = false, changedZoom, changedRotation, changedCenter, changedPivot, updates = true;

    private ArrayList<MapLayer> layers = null;
    private boolean baseCenterPinned, layerFitActive, fitToLayer, hasMultipleLayers, hasLayers;
    private MapLayer currentLayer = null;

    private MapCamera camera;
    /**
     * deltaX and deltaY are half the view size, used as the screen offset of the view center.
     */
    private float viewWidth = 0, viewHeight = 0, deltaX, deltaY;
    private double baseResolution;
    private int batchDepth = 0;

    public MapController(MapController base){
        double ds, rs;
        // Flushes the base's open batch first, so the copy starts from applied camera state; this
        // changes the base.
        if (!base.updates) base.applyChanges();
        center = new Point(base.center.x, base.center.y);
        rotation = base.rotation;
        targetZoom = base.targetZoom;
        layersSet = false;
        updates = true;
        viewHeight = base.viewHeight; viewWidth = base.viewWidth;
        fitToLayer = base.fitToLayer;
        layerFitActive = base.layerFitActive;
        hasLayers = base.hasLayers;
        if (hasLayers) {
            // Shares the same list object as the base rather than copying it.
            layers = base.layers;
            hasMultipleLayers = base.hasMultipleLayers;
            currentLayer = base.currentLayer;
        }
        ds = base.maxZoom; rs = base.minZoom;
        maxZoom = ds;minZoom = rs;
        baseResolution = base.baseResolution;
        // The copy gets its own MapCamera filled by copyFrom, separate from the base's.
        camera = new MapCamera(base.camera);
    }

    /**
     * Batches nest; flags are reset and camera updates suspended only at the outermost begin.
     */
    public void beginBatch(){
        updates = false;
        if (batchDepth == 0) {
            changedRotation = false;
            changedCenter = false;
            changedPivot = false;
            changedZoom = false;
            camera.suspendUpdates();
        }
        batchDepth++;
    }

    /**
     * Every endBatch pushes pending changes; camera updates resume only when the outermost batch
     * closes.
     */
    public void endBatch(){
        applyChanges();
        batchDepth--;
        if (batchDepth == 0) {
            camera.resumeUpdates();
            updates = true;
        }
    }

    public void setTargetZoom(double zoom) {
        if (targetZoom != zoom) {
            // When the camera has no soft limit, out-of-range values snap to the nearer bound:
            // with limits 0..28, 30 becomes 28.
            if (!camera.isZoomLimited() && (zoom < minZoom || zoom > maxZoom)) {
                targetZoom = zoom < minZoom ? minZoom : maxZoom;
            }
            else
                targetZoom = zoom;
            markZoomChanged();
        }
    }

    public void setRotation(float radians) {
        rotation = radians;
        markRotationChanged();
    }

    /**
     * Converts the resolution to a zoom with baseResolution; a value equal to the camera's current
     * resolution does nothing.
     */
    public void setResolution(double scale) {
        if (scale != camera.getResolution())
            setTargetZoom(Math.log(baseResolution / scale) * Projection.INV_LN2);
    }

    /**
     * Only tightens the camera's maximum; raising the controller maximum leaves the camera's lower
     * value in place.
     */
    public void setMaxZoom(double maxZoom) {
        this.maxZoom = maxZoom;
        if (camera.getMaxZoom() > maxZoom)
            camera.setMaxZoom(maxZoom);
    }

    /**
     * Only raises the camera's minimum, mirroring setMaxZoom.
     */
    public void setMinZoom(double minZoom) {
        this.minZoom = minZoom;
        if (camera.getMinZoom() < minZoom)
            camera.setMinZoom(minZoom);
    }

    /**
     * dx and dy are pixels from c, with dy pointing down the screen.
     */
    public Point offsetCenter(Point c, float dx, float dy){
        return camera.offsetPoint(c, dx, dy);
    }

    /**
     * Compared against the camera's applied center, not the pending one.
     */
    public void setCenter(Point p) {
        if (!p.equals(camera.getCenter())) applyCenter(p);
    }

    /**
     * With no layers every point counts as covered; the current layer is checked before the
     * others.
     */
    public boolean coversPoint(Point p) {
        if (hasLayers) {
            if (currentLayer.containsPoint(p)) return true;
            if (hasMultipleLayers)
                for (MapLayer ml : layers)
                    if (ml != currentLayer && ml.containsPoint(p)) return true;
            return false;
        } else return true;
    }

    /**
     * Screen pixels are measured from the top-left corner: with a 1080×1920 view, screen (540,960)
     * maps to the camera center.
     */
    public Point screenToMap(PointF screen, Point map) {
        camera.toMapFromScreenInto(screen, deltaX, deltaY, map);
        return map;
    }

    public double getResolution() { return camera.getResolution(); }

    public Point getCenter() {
        return camera.getCenter();
    }

    public MapCamera getCamera() {
        return camera;
    }

    /**
     * Needs fitting on and a known width; applyLayer divides by viewWidth only on this path.
     */
    public boolean isActive() {
        return layerFitActive && viewWidth > 0;
    }

    /**
     * Fitting can only be active once a current layer exists; resetLayer re-applies its zoom
     * range.
     */
    public void setFitToLayer(boolean value) {
        fitToLayer = value;
        layerFitActive  = currentLayer != null && value;
        resetLayer();
    }

    public boolean containsAtZoom(Point p, double zoom) {
        return camera.getBounds().scaleBy(zoom).contains(p);
    }

    public double getMaxZoom(){
        return maxZoom;
    }

    /**
     * Works on a copy, but building it flushes any open batch on this controller. The copy's zoom
     * limits are reset to 0..28, and center and zoom are set while suspended so one flush applies
     * both.
     */
    public Pair<Point, Double> predictView(Point center, double zoom) {
        MapController copy = new MapController(this);
        copy.resetCamera();
        copy.camera.suspendUpdates();
        copy.camera.setCenterPoint(center);
        // A layer switch in refresh re-applies the controller's target, so both take the zoom.
        copy.targetZoom = zoom;
        copy.camera.setTargetZoom(zoom);
        copy.camera.resumeUpdates();
        if (copy.isActive()) copy.refresh(false);
        return new Pair<>(copy.getCenter(), copy.getZoom());
    }

    public float getRotation() {
        return rotation;
    }

    public double getZoom() {
        return camera.getZoom();
    }

    /**
     * A size change also re-derives layer limits, because applyLayer's minimum depends on the view
     * size.
     */
    public void setViewSize(float width, float height) {
        if (viewHeight != height || viewWidth != width) {
            viewHeight = height;
            viewWidth = width;
            deltaX = width * 0.5F; deltaY = height * 0.5F;
            markPivotChanged();
        }
    }

    /**
     * x and y are offsets from the view center, as toMapCoords reads them.
     */
    public void setCenterFromScreen(float x, float y) {
        applyCenter(camera.toMapCoords(x, y));
    }

    public double getMinZoom() { return minZoom;  }

    public double resolutionAt(double z) {
        return baseResolution / Math.pow(2, z);
    }

    /**
     * Keeps layers whose level range overlaps the controller's zoom range, links them, then drops
     * those reporting isLinked. If none remain, the list is empty rather than null and the current
     * layer is left as it was; null or empty input clears the list.
     */
    public void setLayers(ArrayList<MapLayer> layers) {
        layersSet = true;
        hasLayers = layers != null && layers.size() > 0;
        if (hasLayers) {
            this.layers = new ArrayList<>(layers.size());
            for (MapLayer ml: layers)
                if (maxZoom >= ml.getMinLevel() && minZoom <= ml.getMaxLevel()) this.layers.add(ml);
             for (MapLayer ml : this.layers) ml.linkSubAreas(this.layers);
             for (Iterator<MapLayer> it = this.layers.iterator(); it.hasNext(); ) {
                 MapLayer ml = it.next();
                 if (ml.isLinked()) it.remove();
             }
            hasMultipleLayers = this.layers.size() > 1;
            hasLayers = this.layers.size() > 0;
            if (hasLayers) {
                boolean noLayer = currentLayer == null;
                setCurrentLayer(hasMultipleLayers ? findBestLayer() : this.layers.get(0));
                // On the first layer set, fitting is re-evaluated because it needs a current
                // layer.
                if (noLayer) setFitToLayer(fitToLayer);
                // Forced, so the view is fitted even when fitting is off.
                refresh(true);
            }
        } else {
            this.layers = null;
            hasMultipleLayers = false;
        }
    }

    /**
     * Pinning snapshots the current pending center; while pinned, applyCenter keeps the snapshot
     * in step.
     */
    public void setCenterPinned(boolean pin){
        baseCenterPinned = pin;
        if (baseCenterPinned) {
            savedCenter.x = center.x; savedCenter.y = center.y;
        }
    }

    public boolean isCenterPinned(){
        return baseCenterPinned;
    }

    private void applyCenter(Point p) {
        changedCenter = true;
        center.x = p.x; center.y = p.y;
        if (baseCenterPinned) {
            savedCenter.x = center.x; savedCenter.y = center.y;
        }
        if (updates) {
            applyPending();
            refresh(false);
        }
    }

    /**
     * The camera may be suspended in a batch, so it is flushed explicitly before refresh.
     */
    public void applyChanges(){
        boolean changes = applyPending();
        if (changes) {
            camera.flushUpdates();
            if (isActive()) refresh(false);
        }
    }

    /**
     * Pushes center, rotation, zoom and then view size, and reports whether anything was pending.
     */
    private boolean applyPending(){
        boolean changes = changedCenter || changedRotation || changedZoom || changedPivot;
        if (changedCenter) {
            camera.setCenterPoint(center);
            changedCenter = false;
        }
        if (changedRotation) {
            camera.setRotation(rotation);
            changedRotation = false;
        }
        if (changedZoom) {
            camera.setTargetZoom(targetZoom);
            changedZoom = false;
        }
        if (changedPivot) {
            camera.setViewSize(viewWidth, viewHeight);
            resetLayer();
            changedPivot = false;
        }
        return changes;
    }

    /**
     * Requires a non-null currentLayer; force runs it even when fitting is inactive.
     */
    private void refresh(boolean force) {
        double ds;
        if (!force && !isActive()) return;
        layerChanged = false; zoomClamped = false;
        if (!currentLayer.containsView(camera)) {
            boolean adjust = true;
            if (hasMultipleLayers) {
                boolean found = false;
                MapLayer centerLayer = null;
                for (MapLayer ml : layers)
                    if (ml.containsView(camera)) {
                        setCurrentLayer(ml);
                        found = true;
                        // the whole view fits inside this layer, no adjustment needed
                        adjust = false;
                        break;
                    }
                    else if (centerLayer == null && ml.containsPoint(camera.getCenter())) {
                        centerLayer = ml;
                    }
                if (!found && centerLayer != null) {
                    found = true;
                    setCurrentLayer(centerLayer);
                }
                if (!found) {
                    //nearest
                    double d;
                    // Sentinel above any expected squared distance, so the first layer's distance
                    // replaces it.
                    ds=9e20;
                    MapLayer closest = layers.get(0);
                    for (MapLayer ml: layers){
                        d = ml.getCenter().squaredDistanceTo(camera.getCenter());
                        if (d<ds) { ds=d; closest = ml; }
                    }
                    setCurrentLayer(closest);
                }
            }
            if (adjust) {
                layerChanged = true;
                currentLayer.adjustView(camera, baseCenterPinned, camera.isZoomLimited());
            }
        }
        // Caps the camera maximum at the layer's zoom and the controller maximum: layer 17 and
        // controller 20 give 17, so a camera maximum of 18 is lowered and flushed.
        if (currentLayer.hasSubAreas()) {
            double maxZoom = currentLayer.getZoomFor(camera);
            double clampedMax = Math.min(maxZoom, this.maxZoom);
            if (Math.abs(clampedMax - camera.getMaxZoom())>0.0001 && (!camera.isZoomLimited()||clampedMax>camera.getMaxZoom())) {
                camera.setMaxZoom(clampedMax);
                camera.flushUpdates();
            }
            zoomClamped = targetZoom > clampedMax;
        }
    }

    /**
     * Same pattern for rotation, zoom and view size: push at once unless a batch is open.
     */
    private void markRotationChanged() {
        changedRotation = true;
        if (updates) {
            applyPending();
            refresh(false);
        }
    }

    private void markZoomChanged() {
        changedZoom = true;
        if (updates) {
            applyPending();
            refresh(false);
        }
    }

    private void markPivotChanged() {
        changedPivot = true;
        if (updates) {
            applyPending();
            refresh(false);
        }
    }

    private void applyLayer(MapLayer ml, MapCamera map) {
        double a, b;
        if (isActive()) {
            // The layer's maximum is capped by the controller's. The derived minimum is capped at
            // that capped maximum, so the minimum never exceeds it.
            a = Math.min(ml.getMaxZoom(), this.maxZoom);
            // currentLayer is already ml here, since setCurrentLayer assigns it first; the smaller
            // of the two ratios sets the resolution the minimum is derived from.
            b = baseResolution / Math.min(currentLayer.getMaxX() / viewWidth, currentLayer.getMinY() / viewHeight);
            b = Math.log(b) * Projection.INV_LN2;
            // The derived minimum never exceeds the capped maximum.
            if (b > a) b = a;
            map.setMaxZoom(a);
            map.setMinZoom(b);
        } else {
            map.setMaxZoom(maxZoom);
            map.setMinZoom(minZoom);
        }
        // Re-submits the controller target so the camera clamps it to the new range.
        map.setTargetZoom(targetZoom);
    }

    private void setCurrentLayer(MapLayer ml) {
        if (currentLayer != ml) {
            currentLayer = ml;
            applyLayer(ml, camera);
        }
    }

    /**
     * Clearing currentLayer forces setCurrentLayer to re-apply the same layer.
     */
    private void resetLayer() {
        if (isActive()) {
            MapLayer temp = currentLayer;
            currentLayer = null;
            setCurrentLayer(temp);
        }
    }

    /**
     * Same order as refresh: whole view, then center, then nearest center; it returns null only
     * for an empty list.
     */
    private MapLayer findBestLayer(){
        MapLayer nearest = null;
        MapLayer temp;
        for (Iterator<MapLayer> it = layers.iterator(); it.hasNext(); ) {
            temp = it.next();
            if (temp.containsView(camera)) return temp;
            else if (nearest == null && temp.containsPoint(camera.getCenter())) nearest = temp;
        }
        if (nearest != null) return nearest;
        double dmin=9E20, dist;
        for (MapLayer m: layers) {
            dist = m.getCenter().squaredDistanceTo(camera.getCenter());
            if (dist < dmin) {
                nearest = m;
                dmin = dist;
            }
        }
        return nearest;
    }

    /**
     * Restores the camera to 0..28, ignoring the controller limits.
     */
    public void resetCamera() {
        camera.setMaxZoom(28);
        camera.setMinZoom(0);
    }

    public MapController() {
        minZoom = 0; maxZoom = 28;
        layersSet = false;
        layerChanged = false;
        zoomClamped = false;
        clampFlag = false;
        hasLayers = false;
        hasMultipleLayers = false;
        layers = null;
        currentLayer = null;
        updates = true;
        viewWidth = 0;
        viewHeight = 0;
        deltaX = 0;
        deltaY = 0;
        baseResolution = 4.007501668557849E07 / 256.0;
        baseCenterPinned = false;
        // Runs before the camera exists; with fitting off, isActive is false, so resetLayer never
        // touches the camera.
        setFitToLayer(false);
        camera = new MapCamera(new Point(0, 0), viewWidth, viewHeight, 0, 256, 0);
    }
}
