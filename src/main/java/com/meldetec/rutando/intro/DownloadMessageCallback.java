package com.meldetec.rutando.intro;

import android.os.Bundle;

import com.meldetec.rutando.intro.JGUtilManager.JGMessageManager;
import com.meldetec.rutando.jg.content2.RouteItem;
import com.meldetec.rutando.jg.download.ProjectManager;

/**
 * @class DownloadMessageCallback
 *  
 * @brief Manages result of messages displayed for guide download management
 */
class DownloadMessageCallback implements JGMessageManager.MessageCallback {
	/** Main activity reference */
    final JGMainActivity activity;

    /**
     * Pairs activity for message management callbacks
     * @param main Main activity object to manage
     */
    DownloadMessageCallback(JGMainActivity main) {
        this.activity = main;
    } 

    /**
     * Builds a bundle that represents a download alert
     * @param in invocation data containing the keys "guideId" and "errorType" as integers
     * @param messageType Message kind to show (0 finished, 1 error)
     * @return A bundle that represents the guide alert, or null if none is to be shown
     */
	@Override
	public Bundle buildMessageBundle(Bundle in, int messageType) {
		// No input, no alert.
		if (in == null) {
			return null;
		}
		Bundle out = null;
		// An unknown id gives null and no alert. A found item is released at the end of this
		// method.
		RouteItem item = ProjectManager.getInstance().getDataStore().getSenda(in.getInt("guideId"));
		if (item != null) {
			Bundle message = new Bundle();
			switch (messageType) {
			case 0:
				// Download completed
				if (activity.pendingAction != null) {
	            	activity.hasPendingAction = true;
            		activity.popPage();
				} else {
					// The alert type depends on whether any guide is cached yet.
					message.putInt("messageType", (activity.guideCache.size() > 0) ? 0 : 1);
					message.putString("messageId", "download_finished");
					message.putStringArray("messageArgs", new String[]{"$[guide]", item.toString()});
					out = message;
				}
				break;
			case 1:
				// Download error
				message.putInt("messageType", 0);
				int errorId = in.getInt("errorType");
				// -1 picks the network text. 21 picks the guide texts. Each case switches to its
				// "_upd" form when the item has new data.
				message.putString("messageId", (errorId == -1) ? "alert_down_error_network"
						: ((errorId == 21) ? item.hasNewData() ? "alert_down_error_guide_upd" : "alert_down_error_guide"
								: (item.hasNewData() ? "alert_down_error_upd"
										: "alert_down_error")));
				message.putStringArray("messageArgs", new String[]{"$[guide]", item.toString()});
				// An error drops the pending action before popping the page, so it is not run
				// later.
				if (activity.pendingAction != null) {
					activity.pendingAction = null;
					activity.popPage();
				}
				out = message;
				break;
			}
			item.releaseBase();
		}
		return out;
	}

	/**
	 * Installs first guide on accepted dialogs.
	 */
	@Override
	public void onMessageShown(boolean accepted, Bundle data) {
		if (accepted && (data != null)) {
			int guideId = data.getInt("guideId");
			// The guide opens only when none is cached yet. The item is released after showing it.
			if (activity.guideCache.size() == 0) {
				RouteItem item = ProjectManager.getInstance().getDataStore().getSenda(guideId);
				if (item != null) {
					activity.showGuideEntry(item, 0, item.getDefaultProgram(), "");
					item.releaseBase();
				}
			}
		}
	}
}
