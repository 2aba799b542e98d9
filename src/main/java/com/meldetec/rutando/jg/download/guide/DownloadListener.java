/*
 * Callback contract through which a GuideMapDownload reports updates, progress values and status
 * codes.
 */
package com.meldetec.rutando.jg.download.guide;

public interface DownloadListener {
    void onUpdated(GuideMapDownload mapdownload);

    void onProgressChanged(GuideMapDownload mapdownload, float progress);

    void onStatusChanged(GuideMapDownload mapdownload, int status);
}
