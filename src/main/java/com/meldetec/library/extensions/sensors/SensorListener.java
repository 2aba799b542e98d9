/*
 * Callbacks a LocationService delivers to registered listeners: each mode change, orientation
 * angles in radians from SensorManager.getOrientation, and location as longitude, latitude and
 * altitude.
 */
package com.meldetec.library.extensions.sensors;

public interface SensorListener {
    void onOrientationUpdate(LocationService sensorManager, float azimut, float pitch, float roll);
    void onLocationUpdate(LocationService sensorManager, double longitude, double latitude, double altitude);
    void onLocationModeChanged(LocationService locationManager, int newMode);
    void onOrientationModeChanged(LocationService sensorManager, int newMode);
}
