/*
 * Callback that receives a RequestDispatcher and its status, which getStatus reports as 0 or 1.
 */
package com.meldetec.rutando.jg.download.guide;

public interface ConnectivityListener {
    public void onStatusChanged(RequestDispatcher source, int status);
}
