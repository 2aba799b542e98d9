/*
 * Stand-in (stubs/) for the device's fused location service, under the names the project's code
 * uses (sensors/LocationService): c is the API, d the location provider. Not the real library: it
 * hands the requests on to the platform's android.location.LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class e {

    public static final Object c = new Object();

    public static final e d = new e();

    private final Map<c, LocationListener> registered = new HashMap<>();

    private static LocationManager manager(com.google.android.gms.common.api.d client) {
        return (LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Requests updates from the GPS provider for the listener. */
    @SuppressWarnings("MissingPermission")
    public synchronized void a(com.google.android.gms.common.api.d client, LocationRequest request, final c listener) {
        a(client, listener);
        LocationListener forward = new LocationListener() {
            @Override public void onLocationChanged(Location location) { listener.onLocationChanged(location); }
            @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
            @Override public void onProviderEnabled(String provider) { }
            @Override public void onProviderDisabled(String provider) { }
        };
        registered.put(listener, forward);
        manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0f,
                forward, Looper.getMainLooper());
    }

    /** Removes the listener's updates. */
    public synchronized void a(com.google.android.gms.common.api.d client, c listener) {
        LocationListener forward = registered.remove(listener);
        if (forward != null) manager(client).removeUpdates(forward);
    }

    /** The last known location of the GPS provider, else of the network provider. */
    @SuppressWarnings("MissingPermission")
    public Location a(com.google.android.gms.common.api.d client) {
        LocationManager lm = manager(client);
        Location gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return gps != null ? gps : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }
}
