/*
 * Holds a view's state: map center with its mercator scale, screen x and y, longitude and
 * latitude, angle, tilt, rotation, distance and fields of view. The setters only store values;
 * ViewTransform compares them with its own copy. Longitude and latitude start at -100000, and the
 * constructor copies those values into x and y.
 */
package com.meldetec.library.extensions.augmented;

import com.meldetec.library.extensions.geometry.Point;

/**
 * Position, orientation and distance of the AR view.
 */
public class ViewPosition {
    protected Point center = new Point(0, 0);
    protected double scale = 1;
    protected float x, y;
    protected float angle = 0, tilt = 0, rotation = 0,
            distance = 1000;

    protected boolean tiltEnabled = false;

    // Horizontal and vertical fields of view in radians, and the view's aspect factor.
    protected float fovX = 0, fovY = 0;
    protected double aspect = 1;

    protected float lon = -100000, lat = -100000;

    public ViewPosition() {
        setXY(lon, lat);
    }

    public float getLon() {
        return lon;
    }

    public void setTilt(float tilt) {
        this.tilt = tilt;
    }

    public void setPosition(Point center) {
        // The scale comes from the new center, so getScaledDistance always uses the scale of the
        // last center set here.
        this.scale = center.mercatorScale();
        this.center.copyFrom(center);
    }

    public boolean setLonLat(float lon, float lat) {
        // This returns true if either value differs exactly from the stored one, and false when
        // both are the same.
        boolean ch = false;
        if (this.lon != lon) {
            this.lon = lon;
            ch = true;
        }
        if (this.lat != lat) {
            this.lat = lat;
            ch = true;
        }
        return ch;
    }

    public float getX() {
        return x;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setXY(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public double getScale() {
        return scale;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public float getRotation() {
        return rotation;
    }

    public float getY() {
        return y;
    }

    public float getDistance() {
        return distance;
    }

    public double getScaledDistance() {
        // For example, a distance of 1000 at scale 2 gives 500.
        return distance / scale;
    }

    public float getViewAngle() {
        return fovX;
    }

    public float getViewAngleY() {
        return fovY;
    }

    public void setViewAngles(float fovX, float fovY) {
        this.fovX = fovX;
        this.fovY = fovY;
    }

    public double getAspect() {
        return aspect;
    }

}
