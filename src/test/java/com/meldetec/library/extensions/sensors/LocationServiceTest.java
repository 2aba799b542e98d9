/*
 * Drives LocationService with fixes pushed through Robolectric's shadow LocationManager and
 * records what its SensorListener receives. A real GPS fix is delivered first. A simulated point
 * then masks later real fixes, and resume lets real fixes through again. Each fix needs the main
 * looper idled before it reaches the listener.
 */
package com.meldetec.library.extensions.sensors;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationServiceTest {

    /**
     * Keeps the location modes in the order they were reported and the newest location as
     * [longitude, latitude, altitude]; orientation callbacks are ignored.
     */
    static class Recorder implements SensorListener {
        final List<Integer> modes = new ArrayList<>();
        double[] last;

        @Override public void onOrientationUpdate(LocationService s, float azimut, float pitch, float roll) { }
        @Override public void onLocationUpdate(LocationService s, double longitude, double latitude, double altitude) {
            last = new double[]{longitude, latitude, altitude};
        }
        @Override public void onLocationModeChanged(LocationService s, int newMode) { modes.add(newMode); }
        @Override public void onOrientationModeChanged(LocationService s, int newMode) { }
    }

    private static Location fix(double lng, double lat, double altitude) {
        // Fixes are tagged with the GPS provider, the one that the shadow manager simulates.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(lng);
        location.setLatitude(lat);
        location.setAltitude(altitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * A GPS fix reaches a location listener through the location client; a simulated point then
     * takes over and real fixes are ignored until real capture resumes.
     */
    @Test
    public void fixesAndSimulatedLocationReachTheListener() {
        Application app = RuntimeEnvironment.getApplication();
        // Fine location is granted before the service starts, because the platform checks it for
        // location requests.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        LocationService.init(app);
        LocationService service = LocationService.getInstance();
        Recorder listener = new Recorder();

        service.addSensorListener(listener, 2, app);
        // Runs the posted setup work before the first fix is simulated.
        shadowOf(Looper.getMainLooper()).idle();
        gps.simulateLocation(fix(-2.64, 41.07, 1000));
        shadowOf(Looper.getMainLooper()).idle();
        // The exact list string requires mode 1 and then mode 2, with no other mode in between.
        assertEquals("[1, 2]", listener.modes.toString());
        assertEquals(-2.64, listener.last[0], 1e-9);
        assertEquals(41.07, listener.last[1], 1e-9);

        // The real fix that follows, at (-3.0, 40.0, 0), is pushed on purpose. The listener must
        // still show the simulated longitude of -2.60 and altitude of 15.
        service.setSimulatedLocation(-2.60, 41.10, 15);
        gps.simulateLocation(fix(-3.0, 40.0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-2.60, listener.last[0], 1e-9);
        assertEquals(15, listener.last[2], 1e-9);

        // After resume, the next real fix, at latitude 41.08, reaches the listener again.
        service.resume(app);
        shadowOf(Looper.getMainLooper()).idle();
        gps.simulateLocation(fix(-2.65, 41.08, 990));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(41.08, listener.last[1], 1e-9);

        // Removed with the same mode argument, 2, that it was added with.
        service.removeSensorListener(listener, 2);
    }
}
