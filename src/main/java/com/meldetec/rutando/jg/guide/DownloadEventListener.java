/*
 * Turns download events into one-time alerts for routes whose cancel or delete the user has just
 * confirmed. An alert appears only while the route id is in the fragment's blockedIds set, and
 * showing it removes the id. Removing the id lets GuideActionHandler offer its confirm dialogs for
 * that route again.
 */
package com.meldetec.rutando.jg.guide;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.rutando.jg.download.DownloadObserverAdapter;
import com.meldetec.rutando.jg.download.ProjectManager;
import com.meldetec.rutando.jg.download.guide.GuideDownload;
import com.meldetec.rutando.jg.content2.RouteItem;

class DownloadEventListener extends DownloadObserverAdapter {
    final GuideFragmentBase owner;

    DownloadEventListener(GuideFragmentBase fragment) {
        owner = fragment;
    }

    /**
     * Events for routes that are not blocked are ignored, so each confirmed action produces at
     * most one alert.
     */
    private void showAndRemoveAlert(int id, String alert) {
        if (owner.blockedIds.contains(id)) {
            JGTextManager.getInstance().showAlert(alert, null, owner.getActivity());
            owner.blockedIds.remove(id);
        }
    }

    @Override
    public void onTaskStarted(ProjectManager pm, RouteItem item, GuideDownload guideDownload) {
        // This picks the update wording when the route has new data, the same test that chose the
        // cancel dialog's text.
        showAndRemoveAlert(item.getId(),
                item.hasNewData() ? "alert_upd_canceled" : "alert_down_canceled");
    }

    @Override
    public void onStep(ProjectManager pm, int guideId) {
        showAndRemoveAlert(guideId, "alert_down_deleted");
    }
}
