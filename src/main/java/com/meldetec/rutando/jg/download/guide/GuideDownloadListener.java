/*
 * Callback contract for a GuideDownload's progress, status and cancel-state changes.
 */
package com.meldetec.rutando.jg.download.guide;

public interface GuideDownloadListener {
    void onProgressChanged(GuideDownload t);
    void onStateChanged(GuideDownload t, int status);
    void onCancelChanged(GuideDownload guideDownload, int cancelState);
}
