/*
 * Stand-in (stubs/) for the device's location service client, under the name the project's code
 * uses (sensors/LocationService). Not the real library: it hands location on to the platform's
 * android.location.LocationManager. Only the members the project calls.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/** The API client: connect() tells its callbacks on the main thread, a() disconnects. */
public class d {

    /** Connection callbacks: a(Bundle) once connected, a(int) when suspended. */
    public interface b_2 {
        void a(Bundle connectionHint);
        void a(int cause);
    }

    /** Told when a connection fails. */
    public interface c {
        void a(b.a.a.a.a.a_2 result);
    }

    /** Builder of a client for one context. */
    public static class a_2 {
        private final Context context;
        private b_2 callbacks;

        public a_2(Context context) {
            this.context = context;
        }

        public a_2 a(Object api) {
            return this;
        }

        public a_2 a(b_2 callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public a_2 a(c failedListener) {
            return this;
        }

        public d a() {
            return new d(context, callbacks);
        }
    }

    public final Context context;
    private final b_2 callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;

    d(Context context, b_2 callbacks) {
        this.context = context.getApplicationContext();
        this.callbacks = callbacks;
    }

    public void connect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!connected) {
                    connected = true;
                    if (callbacks != null) callbacks.a((Bundle) null);
                }
            }
        });
    }

    /** Disconnects. */
    public void a() {
        connected = false;
    }
}
