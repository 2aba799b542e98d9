/*
 * Receives the network level from 0 to 3 computed by ConnectivityMonitor, plus its roaming flag.
 */
package com.meldetec.rutando.jg.download.guide;

public interface NetworkChangeListener {
    void onNetworkChanged(int networkType, boolean roaming);
}
