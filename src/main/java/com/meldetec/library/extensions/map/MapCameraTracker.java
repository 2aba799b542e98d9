/*
 * Keeps its own copy of a reference MapCamera. On each updateCamera call it compares the reference
 * with that copy before overwriting it, which leaves change flags for zoom, rotation and movement,
 * and a resolution scaled by the center's mercatorScale divided by screen density. The first call
 * only creates the copy, so the flags keep their initial values then. The camera is null until
 * updateCamera is first called.
 */
package com.meldetec.library.extensions.map;

public class MapCameraTracker {
    private MapCamera camera = null;
    private double baseScale = 1;
    private float density;
    private boolean moved = true, zoomChanged = true, zoomingIn = false, zoomingOut = false, ready = false, rotationChanged = true;

    public MapCameraTracker() {
        this(1.0F);
    }

    public MapCameraTracker(float screenDensity) {
        density = screenDensity;
    }

    public void updateCamera(MapCamera reference) {
        if (camera == null) {
            camera = new MapCamera();
            camera.copyFrom(reference);
            baseScale = camera.getCenter().mercatorScale() / (double) density;
        } else {
            zoomChanged = !camera.sameZoomAs(reference);
            rotationChanged = !camera.sameRotationAs(reference);
            // A rotation change also counts as a move.
            moved = rotationChanged || !camera.sameViewAs(reference);
            camera.copyFrom(reference);
            if (zoomChanged || moved) baseScale = camera.getCenter().mercatorScale() / (double) density;
            // True when the reference zoom is more than 0.001 below its maximum: zoom 17.9995 with
            // maximum 18 gives false.
            zoomingIn = (reference.getMaxZoom() - reference.getZoom()) > 0.001;
            zoomingOut = (reference.getZoom() - reference.getMinZoom()) > 0.001;
        }
    }

    public boolean isZoomingIn(){ return zoomingIn; }
    public boolean isZoomingOut(){ return zoomingOut; }

    public MapCamera getCamera(){
        return camera;
    }

    public double getScaledResolution(){
        return baseScale * camera.getResolution();
    }

    public double getCosine(){
        return camera.getCosine();
    }

    public double getSine(){
        return camera.getSine();
    }

    public boolean isZoomChanged() {
        return zoomChanged;
    }

    public boolean isMoved() {
        return moved;
    }

    public boolean isRotationChanged() {
        return rotationChanged;
    }
}
