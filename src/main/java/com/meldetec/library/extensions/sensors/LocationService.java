/*
 * Keeps one process-wide hub, created by init, that feeds orientation from the rotation-vector
 * sensor and location fixes to SensorListener objects registered per capture mode. Adding the
 * first listener of a mode starts its source through prepareCapture, and removing the last one
 * stops it through releaseCapture. The sensor keeps running while either orientation mode still
 * has listeners. Orientation readings are remapped, turned into angles and held back until the
 * device settles. Real fixes arrive through onLocationChanged once a(Bundle) requests updates, and
 * setSimulatedLocation replaces them until resume switches back.
 */
package com.meldetec.library.extensions.sensors;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.d;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.c;
import com.google.android.gms.location.e;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;

// Singleton of the Android Sensor Manager to simplify its use
// Capture modes 0 and 1 are orientation, 2 is location.
// Location and orientation modes: 0 stopped, 1 waiting, 2 available.
public class LocationService implements SensorEventListener, d.b_2, d.c, c {
    private static LocationService instance;
    private SensorManager sensorManager;
    private LocationManager locationManager;
    private ArrayList<SensorListener>[] listeners;
    /**
     * Each count rises after an add and falls after a successful remove, so it matches the size of
     * the list with the same index.
     */
    private int[] listenerCounts;
    /**
     * active is true while location capture runs, real or simulated; simulated marks that
     * setSimulatedLocation has taken over.
     */
    private boolean active, simulated;
    private Location location;
    private int locationMode, orientationMode;
    private d googleApiClient;
    private LocationRequest locationRequest;
    /**
     * Records whether updates are currently requested, so setLocationUpdates acts only on a
     * change.
     */
    private boolean locationUpdatesRequested;

    private Sensor rotationSensor;
    /**
     * ignoreFirstReading is set by startSensor so that the first reading only primes the settling
     * comparison.
     */
    private boolean sensorRegistered, ignoreFirstReading;
    /**
     * The 16-element arrays hold 4x4 rotation matrices. orientation keeps the last azimuth, pitch
     * and roll in radians, and currentOrientation is scratch space used while settling.
     */
    private float[] rotationMatrix = new float[16], remappedMatrix = new float[16], orientation = new float[3], currentOrientation = new float[3];

    public static LocationService getInstance() {
        return instance;
    }
    public static void init(Context context) {
        if(instance==null) instance = new LocationService(context);
    }

    @SuppressWarnings("unchecked")
    private LocationService(Context context) {
        // A null context fails at once with a message, before any service lookup.
        if(context==null) throw new NullPointerException("Sensor Manager - Context is null");
        simulated = false;
        location = null;
        locationMode = 0;
        orientationMode = 0;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        sensorRegistered = false;
        active = false;

        listeners = new ArrayList[3];
        listenerCounts = new int[3];
        for(int ii=0; ii<listenerCounts.length; ii++) {
            listenerCounts[ii] = 0;
            listeners[ii] = new ArrayList<>();
        }
        googleApiClient = null;
        locationUpdatesRequested = false;
    }
    public boolean isPlayServicesAvailable(Activity activity) {
        if(activity==null) return false;
        int resultCode = b.a.a.a.a.d.a(activity);
        if (resultCode != 0) {
            if (b.a.a.a.a.d.b(resultCode))
                b.a.a.a.a.d.a(resultCode, activity, 0).show();
            return false;
        } else return true;
    }

    /**
     * Unlike the Activity variant, this one shows nothing and also returns true when b(resultCode)
     * holds.
     */
    public boolean isPlayServicesAvailable(Context context) {
        int resultCode = b.a.a.a.a.d.a(context);
        return resultCode == 0 || b.a.a.a.a.d.b(resultCode);
    }

    /**
     * Ends simulation. If location capture is active, it restarts real capture in waiting mode.
     */
    public void resume(Context ctx) {
        if (simulated) {
            simulated = false;
            if (active) {
                setLocationMode(1);
                startLocation(ctx);
            }
        }
    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // unused
    }

    @Override
    public void onLocationChanged(Location location) {
        // While simulated, real fixes are dropped so they can't overwrite the given coordinates.
        if(simulated) return;
        // The first real fix moves waiting to available before it is stored, so that fix is
        // delivered too. In mode 0 fixes are ignored.
        if(locationMode== 1)
            setLocationMode(2);
        if(locationMode== 2) {
            this.location = location;
            notifyLocation();
        }
    }

    /**
     * Gets the LocationManager lazily and returns true if either the GPS or the network provider
     * is enabled. An exception from either check is logged and counted as disabled.
     */
    public boolean isLocationEnabled(Context context) {
        if(locationManager == null)
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try{
            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) return true;
        }catch (Exception e){
            Log.e("SensorManager", "Location Manager for GPS unavailable");
        }
        try{
            if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) return true;
        }catch (Exception e){
            Log.e("SensorManager", "Location Manager for Network unavailable");
        }
        return false;
    }
    @Override
    public void onSensorChanged(SensorEvent event) {
        if(event.sensor.getType()==Sensor.TYPE_ROTATION_VECTOR) {
            if(orientationMode==0) return;
            SensorManager.getRotationMatrixFromVector (rotationMatrix, event.values);
            SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedMatrix);
            // Settling: each reading in mode 1 is compared with the previous one. For example,
            // angle changes of 0.1, 0.05 and 0.05 sum to 0.2, at most 0.2617994, so the mode
            // becomes 2 and the reading is sent. A sum of 0.3 keeps the mode at 1 and sends
            // nothing.
            if(orientationMode==1) {
                SensorManager.getOrientation(remappedMatrix, currentOrientation);
                if(ignoreFirstReading) {
                    ignoreFirstReading=false;
                    System.arraycopy(currentOrientation, 0, orientation, 0, 3);
                    return;
                }
                float angleDelta=Math.abs(currentOrientation[0]-orientation[0])+Math.abs(currentOrientation[1]-orientation[1])+Math.abs(currentOrientation[2]-orientation[2]);
                System.arraycopy(currentOrientation, 0, orientation, 0, 3);
                if(angleDelta>0.2617994F) return; // still rotating
                setOrientationMode(2);
            } else SensorManager.getOrientation(remappedMatrix, orientation);
            notifyOrientation();
        }
    }

    private void notifyOrientation() {
        // Both orientation modes, 0 and 1, get the same angles.
        for(int mode=0; mode<2; mode++) {
            if(listenerCounts[mode]>0)
                for (SensorListener list : listeners[mode])
                    list.onOrientationUpdate(this, orientation[0], orientation[1], orientation[2]);
        }

    }

    private void notifyLocation() {
        // Sends only while location is available and a fix exists, in the order longitude,
        // latitude, altitude.
        if (location!=null && locationMode==2 && listenerCounts[2] > 0) {
            for (SensorListener list : listeners[2])
                list.onLocationUpdate(this, location.getLongitude(), location.getLatitude(), location.getAltitude());
        }
    }

    private void setOrientationMode(int mode) {
        // Listeners of modes 0 and 1 hear only real changes; setting the same mode again is
        // silent.
        if(orientationMode != mode) {
            orientationMode=mode;
            for (int compassMode = 0; compassMode < 2; compassMode++) {
                if(listenerCounts[compassMode]>0)
                    for (SensorListener list : listeners[compassMode]) {
                        list.onOrientationModeChanged(this, mode);
                    }
            }
        }
    }

    private void setLocationMode(int mode) {
        if(mode!=locationMode) {
            locationMode = mode;
            if (listenerCounts[2] > 0) {
                for (SensorListener list : listeners[2])
                    list.onLocationModeChanged(this, mode);
            }
        }
    }

    private void startLocation(Context context) {
        // Waiting mode is set even when the client can't be built, so listeners then stay in mode
        // 1.
        setLocationMode(1);
        if (createLocationClient(context))
            googleApiClient.connect();
    }

    private boolean createLocationClient(Context ctx) {
        if(googleApiClient==null) {
            // If the builder throws, googleApiClient stays null and startLocation skips connect.
            try {
                d.a_2 builder = new d.a_2(ctx);
                builder.a(e.c);
                builder.a((d.b_2) this);
                builder.a((d.c) this);
                googleApiClient = builder.a();
            } catch(Exception e) {
                googleApiClient = null;
            }
            // Create the LocationRequest object
            locationRequest = new LocationRequest();
            locationRequest.b(2000L);
            locationRequest.a(1000L);
            locationRequest.b(100);
        }
        return googleApiClient!=null;
    }

    private void onLocationDeferred() { }

    private synchronized void setLocationUpdates(boolean active) {
        // Calls e.d.a only when the requested state flips, so repeated calls with the same value
        // do nothing.
        if(active!=locationUpdatesRequested) {
            locationUpdatesRequested=active;
            if(active) e.d.a(googleApiClient, locationRequest, this);
            else e.d.a(googleApiClient, this);
        }
    }

    private void prepareCapture(int mode, Context ctx) {
        // prepareCapture runs before the new listener is added, so an empty list means this is the
        // first listener of that mode.
        if(listeners[mode].size()==0) {
            switch(mode) {
                case 0: startSensor(); break;
                case 1: if(!hasListeners(0)) startSensor();
                    else onOrientationDeferred(); break;
                case 2: activate(ctx); active=true;
            }
        }
    }

    private void activate(Context ctx) {
        if(!active) {
            // With simulation on there is no client to start, so location becomes available at
            // once.
            if(simulated) setLocationMode(2);
            else startLocation(ctx);
            active=true;
        }
    }

    private void stopLocationClient() {
        if(googleApiClient!=null) {
            setLocationUpdates(false);
            // The client object is kept, so a later startLocation reuses it and calls connect
            // again.
            googleApiClient.a();
        }
    }

    private void stopSensor() {
        if(sensorRegistered) {
            if(sensorManager!=null && rotationSensor!=null) {
                sensorManager.unregisterListener(this);
                rotationSensor=null;
            }
            // Resetting to mode 0 tells the remaining orientation listeners, if any, that capture
            // stopped.
            setOrientationMode(0);
            sensorRegistered=false;
        }
    }

    private void stopOrientation() {
        // Stops location capture: it sets location mode 0 and, unless simulated, stops the client.
        if(active) {
            setLocationMode(0);
            if(!simulated) stopLocationClient();
            active=false;
        }
    }

    private void releaseCapture(int mode) {
        // releaseCapture runs after the removal, so an empty list means the last listener of that
        // mode is gone.
        if(listeners[mode].size()==0) {
            switch (mode) {
                // The sensor is shared by modes 0 and 1, so it stops only when the other
                // orientation mode has no listeners either.
                case 0: if(!hasListeners(1)) stopSensor(); break;
                case 1: if(!hasListeners(0)) stopSensor();
                    else onLocationDeferred(); break;
                case 2: stopOrientation();
            }
        }
    }
    // if there are listeners for the given capture mode
    private boolean hasListeners(int mode) { return listeners[mode].size()>0; }
    private void startSensor() {
        if(!sensorRegistered) {
            setOrientationMode(1);
            ignoreFirstReading = true;
            rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            // Without a rotation-vector sensor nothing is registered, yet sensorRegistered is
            // still set. Orientation then stays in mode 1 and no readings arrive.
            if (rotationSensor != null)
                sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_FASTEST);
            sensorRegistered = true;
        }
    }

    private void onOrientationDeferred() { }

    public void removeSensorListener(SensorListener listener, int captureMode) {
        if(captureMode<0 || captureMode>2) throw new InvalidParameterException("Sensor Manager removeSensorListener - invalid value for captureMode:"+captureMode);
        // ArrayList.remove drops one occurrence. A listener that was never added is ignored and
        // nothing is released.
        if(listeners[captureMode].remove(listener)) {
            listenerCounts[captureMode]--;
            releaseCapture(captureMode);
        }
    }
    public void addSensorListener(SensorListener listener, int captureMode, Context ctx) {
        if(captureMode<0 || captureMode>2) throw new InvalidParameterException("Sensor Manager addSensorListener - invalid value for captureMode:"+captureMode);
        // Order matters: capture starts before the add, so the size check sees the old count. The
        // initial state goes only to the new listener before it joins the list. Duplicates are
        // allowed, and each add needs its own remove.
        prepareCapture(captureMode, ctx);
        sendInitialState(listener, captureMode);
        listenerCounts[captureMode]++;
        listeners[captureMode].add(listener);
    }

    private void sendInitialState(SensorListener listener, int captureMode) {
        if(captureMode==2) {
            // The new listener learns the current mode at once, plus the last value when that mode
            // is available.
            listener.onLocationModeChanged(this, locationMode);
            if (locationMode == 2 && location!=null) {
                listener.onLocationUpdate(this, location.getLongitude(), location.getLatitude(), location.getAltitude());
            }
        } else {
            listener.onOrientationModeChanged(this, orientationMode);
            if (orientationMode == 2) {
                listener.onOrientationUpdate(this, orientation[0], orientation[1], orientation[2]);
            }
        }
    }

    public void setSimulatedLocation(double longitude, double latitude, double height) {
        if (!simulated) {
            simulated = true;
            if (active) stopLocationClient();
            setLocationMode(2);
            // The Location is created once; later calls update it in place and stamp it with the
            // current time.
            location = new Location("Simulated");
        }
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        location.setAltitude(height);
        location.setTime(new Date().getTime());
        notifyLocation();
    }
    @Override
    public void a(Bundle dataBundle) { // asincrono location update
        if(locationMode!=0) {
            Location location = e.d.a(googleApiClient);
            // Forwards the stored fix only if it is less than 5*60*1000 = 300000 ms old. A fix 4
            // minutes old is delivered; one 6 minutes old is dropped, but updates are still
            // requested.
            if(location!=null && (new Date().getTime()-location.getTime())<5*60*1000) onLocationChanged(location);
            setLocationUpdates(true);
        }
    }

    @Override
    public void a(int cause) {
        // Falls back to waiting unless capture is stopped, and cancels the update request.
        if(locationMode!=0) setLocationMode(1);
        setLocationUpdates(false);
    }

    @Override
    public void a(b.a.a.a.a.a_2 result) {
    }
}
