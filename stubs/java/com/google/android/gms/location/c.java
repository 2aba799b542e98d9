/*
 * Stand-in (stubs/) for the device location service's listener, under the name the project's code
 * uses (sensors/LocationService). Not the real library.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface c {
    void onLocationChanged(Location location);
}
