/*
 * Runs when the user confirms deleting a downloaded guide. If the project manager is initialized,
 * it blocks the route id, passes the route to retryRequest and logs event 71 with the id.
 */
package com.meldetec.rutando.jg.guide;

import android.content.DialogInterface;

import com.meldetec.rutando.intro.JGUtilManager.LogManager;
import com.meldetec.rutando.jg.download.ProjectManager;
import com.meldetec.rutando.jg.content2.RouteItem;

/**
 * Confirmation listener for guide delete
 */
class DeleteConfirmListener implements DialogInterface.OnClickListener {

    final GuideActionHandler owner;
    final RouteItem entry;

    DeleteConfirmListener(GuideActionHandler handler, RouteItem item) {
        owner = handler;
        entry = item;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (ProjectManager.isInitialized()) {
            // The blocked id is cleared when DownloadEventListener.onStep reports this guide id
            // and shows the deletion alert.
            owner.owner.blockedIds.add(entry.getId());
            ProjectManager.getInstance().retryRequest(entry);
            LogManager.logWithData(71, String.valueOf(entry.getId()));
        }
    }
}
