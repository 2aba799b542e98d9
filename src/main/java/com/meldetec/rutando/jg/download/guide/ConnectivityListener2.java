package com.meldetec.rutando.jg.download.guide;

/**
 * roaming is true only on a roaming non-wifi connection.
 */
public interface ConnectivityListener2 {
    void onNetworkChanged(int networkType, boolean roaming);
}
