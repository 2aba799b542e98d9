/*
 * Stand-in (stubs/) for the device location service's request, under the names the project's code
 * uses (sensors/LocationService): b(long) interval, a(long) fastest interval, b(int) priority.
 */
package com.google.android.gms.location;

public class LocationRequest {
    long interval = 3600000L;
    long fastestInterval = 600000L;
    int priority = 102;

    public LocationRequest b(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest a(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest b(int priority) {
        this.priority = priority;
        return this;
    }
}
