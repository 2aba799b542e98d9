/*
 * Tracks the device's active network as a coarse level from 0 to 3 and reports changes to one
 * NetworkChangeListener. register attaches a ConnectivityReceiver for connectivity-change
 * broadcasts and runs it once at once, so the level is set before any broadcast arrives. Each
 * receive reads ConnectivityManager, classifies the network in updateFromNetwork and hands the
 * level to setNetworkType, which tells the listener only when the level differs from the stored
 * one. register calls unregister first, so at most one receiver stays registered, and unregister
 * detaches it from the stored Context.
 */
package com.meldetec.rutando.jg.download.guide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class ConnectivityMonitor {
    /**
     * Starts at -1, which none of the levels 0 to 3 match, so the first classification always
     * reaches the listener.
     */
    private int networkType = -1;
    /**
     * Holds the roaming flag of the active non-wifi network; it is reset to false on every update
     * and passed to the listener as its second argument.
     */
    private boolean connected;
    private Context context;
    private ConnectivityReceiver monitorReceiver;
    private NetworkChangeListener listener = null;

    ConnectivityMonitor() {
    }

    private void setNetworkType(int type) {
        // A change in roaming alone, with the same level, does not notify the listener.
        if (type == networkType)
            return;
        networkType = type;
        if (listener != null)
            listener.onNetworkChanged(networkType, connected);
    }

    // 0: no connection, 1: other or slow mobile, 2: mobile, 3: wifi
    private void updateFromNetwork(ConnectivityManager cm) {
        int type;
        NetworkInfo info;
        connected = false;
        // No active network, or one that is not connected, counts as level 0.
        if ((info = cm.getActiveNetworkInfo()) == null || !info.isConnected()) {
            type = 0;
        } else if ((type = info.getType()) == ConnectivityManager.TYPE_WIFI) {
            type = 3;
        } else {
            connected = info.isRoaming();
            // Any network type that is neither wifi nor mobile is level 1; mobile networks are
            // graded by subtype below.
            if (type != ConnectivityManager.TYPE_MOBILE) type = 1;
            else
                switch (info.getSubtype()) {
                    // Unknown and 2G-class subtypes count as slow (1); every other subtype, such
                    // as LTE, gives level 2.
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        type = 1;
                        break;
                    default:
                        type = 2;
                        break;
                }
        }
        setNetworkType(type);
    }

    public void unregister() {
        if (monitorReceiver != null) {
            // Clearing the receiver makes a repeated unregister skip this block.
            context.unregisterReceiver(monitorReceiver);
            monitorReceiver = null;
        }
        context = null;
    }

    public void register(Context ctx) {
        // Drops any earlier receiver so that repeated register calls do not leave two registered.
        unregister();
        context = ctx;
        monitorReceiver = new ConnectivityReceiver();
        context.registerReceiver(monitorReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        // Llamada al receiver del tipo de conexión para prefijarla con el tipo actual
        monitorReceiver.onReceive(context, null);
    }

    public void setListener(NetworkChangeListener listener) {
        this.listener = listener;
    }

    public class ConnectivityReceiver extends BroadcastReceiver {
        /**
         * The intent is never read, which is why register can call this with null.
         */
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) updateFromNetwork(cm);
        }
    }
}
