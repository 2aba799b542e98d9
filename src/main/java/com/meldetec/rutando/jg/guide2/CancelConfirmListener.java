/*
 * Runs when the guide cancel dialog is confirmed: records the guide as cancelled, queues a request
 * for it with ProjectManager, logs it and leaves the page.
 */
package com.meldetec.rutando.jg.guide2;

import android.content.DialogInterface;

import com.meldetec.rutando.intro.JGUtilManager.LogManager;
import com.meldetec.rutando.jg.download.ProjectManager;

class CancelConfirmListener implements DialogInterface.OnClickListener {

    final GuideCancelListener owner;

    CancelConfirmListener(GuideCancelListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Does nothing when ProjectManager is not initialized, so the id is not recorded either.
        if (ProjectManager.isInitialized()) {
            // Recording the id stops GuideCancelListener from offering the dialog again.
            owner.fragment.cancelledIds.add(owner.fragment.guide.getId());
            ProjectManager.getInstance().queueRequest(owner.fragment.guide);
            LogManager.logWithData(70, String.valueOf(owner.fragment.guide.getId()));
            if (owner.fragment.host != null) {
                owner.fragment.host.popPage();
            }
        }
    }
}
