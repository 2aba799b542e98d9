/*
 * Keeps a ViewTransform in step with a ViewPosition. Each applyState call copies every differing
 * value from the given position, records which groups changed, and recomputes the derived cosines
 * and sines, projection box and mesh only for those groups. Callers then read the flags and
 * derived values. clearChanges resets the center, position and distance flags before the next
 * update.
 */
package com.meldetec.library.extensions.augmented;

import com.meldetec.library.extensions.geometry.BoundingBox;
import com.meldetec.library.extensions.geometry.MeshBuilder;
import com.meldetec.library.extensions.geometry.Projection;

/**
 * View position that records which of its values changed and keeps the
 * derived values (sines, cosines, projection and mesh) up to date.
 */
public class ViewTransform extends ViewPosition {

    /**
     * These are zero until an applyState call sees a change in longitude or latitude.
     */
    private double cosLon, sinLon, sinLat, cosLat;
    private float screenScale = 0;
    private float cosRotation, sinRotation;
    private BoundingBox projection;
    private MeshBuilder mesh;
    /**
     * lonLatChanged, centerChanged, distanceChanged, fovChanged and positionChanged are recomputed
     * on every applyState call. tiltChanged is recomputed only while tiltEnabled is true,
     * otherwise it keeps its last value.
     */
    private boolean lonLatChanged, positionChanged, centerChanged,
        distanceChanged, tiltChanged, fovChanged;
    // North offset of the panorama images, in degrees
    private float northOffset;

    public void applyState(ViewPosition old) {

        // Changed longitude / latitude
        lonLatChanged = false;
        if (this.lon != old.lon){
            lon = old.lon;
            cosLon = Math.cos(Projection.PI - lon);
            sinLon = Math.sin(Projection.PI - lon);
            lonLatChanged = true;
        }
        if (this.lat != old.lat){
            lat = old.lat;
            cosLat = Math.cos(lat);
            sinLat = Math.sin(lat);
            lonLatChanged = true;
        }
        centerChanged = !center.equals(old.center);
        if (centerChanged) {
            scale = old.scale;
            center.copyFrom(old.center);
        }
        // Distance and tilt count as changed only beyond 0.0001. The other values are compared
        // exactly.
        distanceChanged = Math.abs(this.distance - old.distance) > 0.0001;
        if (distanceChanged) {
            distance = old.distance;
        }

        // Changed fields of view
        fovChanged = this.fovX != old.fovX || this.fovY != old.fovY;
        if (fovChanged) {
            fovX = old.fovX;
            fovY = old.fovY;
        }
        // aspect is copied on every call and has no change flag.
        aspect = old.aspect;

        // Changed x / y position
        positionChanged = this.x != old.x || this.y != old.y;
        if (positionChanged) {
            x = old.x;
            y = old.y;
        }

        // Changed Tilt
        if (tiltEnabled) {
            tiltChanged = Math.abs(this.tilt - old.tilt) > 0.0001;
            if (tiltChanged) {
                tilt = old.tilt;
            }
        }

        // The projection box is rebuilt around the center with distance / scale, and the mesh is
        // rebuilt from it. This happens only when distance or center changed.
        if (distanceChanged || centerChanged) {
            projection.setAround(center, distance / scale);
            mesh.build(projection, 18);
        }

        // Rotation changes update cosRotation and sinRotation but set no flag, so isChanged does
        // not report them.
        if (this.rotation != old.rotation) {
            rotation = old.rotation;
            cosRotation = (float) Math.cos(rotation);
            sinRotation = (float) Math.sin(rotation);
        }
    }

    public ViewTransform() {
        // These values run after the ViewPosition constructor. Distance 0, tilt -1 and rotation
        // -1000 differ from a fresh ViewPosition, so the first applyState against one flags
        // distance, builds the mesh and computes the rotation terms.
        distance = 0;
        tilt = -1;
        tiltChanged = false;
        projection = new BoundingBox();
        mesh = new MeshBuilder();
        rotation = -1000;
    }

    /**
     * Sets the view display scale.
     */
    public void setScreenScale(float scale) {
        this.screenScale = scale;
    }

    public float getCosRotation() {
        return cosRotation;
    }

    /**
     * @return the cosLon
     */
    public double getCosLon() {
        return cosLon;
    }

    /**
     * @return the sinLon
     */
    public double getSinLon() {
        return sinLon;
    }

    public BoundingBox getProjection() {
        return projection;
    }

    public float getScreenScale() {
        return screenScale;
    }

    public float getSinRotation() {
        return sinRotation;
    }

    public MeshBuilder getMesh() {
        return mesh;
    }

    public double getCosLat() {
        return cosLat;
    }

    public double getSinLat() {
        return sinLat;
    }

    public boolean isChanged() {
        // tiltChanged counts only while tilt is enabled.
        return lonLatChanged || positionChanged || centerChanged || distanceChanged
                || tiltEnabled && tiltChanged;
    }

    public boolean isDistanceChanged() {
        return distanceChanged;
    }

    public boolean isTiltChanged() {
        return tiltChanged;
    }

    public boolean isLonLatChanged() {
        return lonLatChanged;
    }

    public boolean isPositionChanged() {
        return positionChanged;
    }

    public boolean isCenterChanged() {
        return centerChanged;
    }

    public boolean hasFovChanged() {
        return fovChanged;
    }

    public float getFovX() {
        return fovX;
    }

    public float getFovY() {
        return fovY;
    }

    /**
     * Heading of the view, clockwise from north in radians (the yaw).
     */
    public float getHeading() {
        return lon;
    }

    /**
     * Forgets the movement changes (center, position and distance) of the last applyState.
     */
    public void clearChanges() {
        // The longitude/latitude, field-of-view and tilt flags are left as they are; applyState
        // resets them on its next call.
        centerChanged = false;
        positionChanged = false;
        distanceChanged = false;
    }

    /**
     * Sets the north offset of the panorama images, in degrees.
     */
    public void setZoom(float northOffset) {
        this.northOffset = northOffset;
    }

    public float getNorthOffset() {
        return northOffset;
    }

}
