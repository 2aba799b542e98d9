/*
 * Runs when the user confirms cancelling a route's download or update. If the project manager is
 * initialized, it blocks the route id, queues a request for the route and logs event 70 with the
 * id.
 */
package com.meldetec.rutando.jg.guide;

import android.content.DialogInterface;

import com.meldetec.rutando.intro.JGUtilManager.LogManager;
import com.meldetec.rutando.jg.download.ProjectManager;
import com.meldetec.rutando.jg.content2.RouteItem;

/**
 * Confirmation listener for download and update cancel
 */
class CancelConfirmListener implements DialogInterface.OnClickListener {

    final GuideActionHandler owner;
    final RouteItem entry;

    CancelConfirmListener(GuideActionHandler handler, RouteItem item) {
        owner = handler;
        entry = item;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (ProjectManager.isInitialized()) {
            // While the id stays blocked, GuideActionHandler shows no further confirm dialogs for
            // this route; DownloadEventListener unblocks it once its alert has been shown.
            owner.owner.blockedIds.add(entry.getId());
            ProjectManager.getInstance().queueRequest(entry);
            LogManager.logWithData(70, String.valueOf(entry.getId()));
        }
    }
}
