/*
 * Reacts to route-item download events and drives the owning intro screen's download UI through
 * its shared fields. onRangeChanged acts only when the state changes: it starts a download or
 * update, refreshes the gallery when done, or cancels. onItemAdded picks the progress label and
 * cancel-button visibility for each item status, and onItemUpdated forwards counts to the progress
 * display. The flags isUpdate, busy, updateAvailable, pendingPlay and pendingState live on the
 * owner and are shared with its other code.
 */
package com.meldetec.rutando.intro;

import android.view.View;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.jg.content2.BaseListener;
import com.meldetec.rutando.jg.content2.RouteItem;
import com.meldetec.rutando.jg.download.guide.GuideDownload;
import com.meldetec.rutando.visita_siguenza.R;

class DownloadStatusListener extends BaseListener{
    final IntroActivity owner;

    DownloadStatusListener(IntroActivity owner) {
        this.owner = owner;
    }

	@Override
	public void onRangeChanged(RouteItem item, int rangeStart, int rangeEnd) {
        // pendingState holds the last range start that was handled, so a repeated report of the
        // same value does nothing; the bottom bar is hidden before any case may show it again.
        if (owner.pendingState == rangeStart) return;
        owner.pendingState = rangeStart;
        owner.setBottomVisibility(View.INVISIBLE);
		switch (rangeStart) {
            case 3:
                owner.isUpdate = false;
                owner.startDownload(item);
                break;
            case 5:
                owner.isUpdate = true;
				// An update starts only when the owner is not busy and an update is available;
				// otherwise the bottom bar comes back and nothing downloads.
				if (owner.busy || !owner.updateAvailable) {
                    owner.setBottomVisibility(View.VISIBLE);
                    break;
                }
                owner.startDownload(item);
                break;
            case 4:
                if (owner.pendingPlay) {
                    owner.pendingPlay = false;
                    owner.fadeOut(owner.findViewById(R.id.downloadingFrame), true, 400);
                }
                owner.refreshGallery();
                owner.setBottomVisibility(View.VISIBLE);
                break;
            default:
                // Only values 6 and 7 reach the cancel path, and only while an update is running
                // that is no longer available; every other value is ignored.
                if (((rangeStart != 6) && (rangeStart != 7)) || owner.updateAvailable || !owner.isUpdate) break;
                owner.cancelGuide();
                owner.setBottomVisibility(View.VISIBLE);
                break;
		}
	}

	@Override
	public void onItemAdded(RouteItem item, GuideDownload download, int status) {
		if (status == 3) {
            owner.progressFormat = owner.getResources().getString(owner.isUpdate ? R.string.download_status_updating : R.string.download_status_downloading);
            owner.applyDownloadState(item.getTrack());
            ViewUtils.setVisibility(owner.cancelButton, owner.isUpdate ? View.VISIBLE : View.GONE);
        } else if (status == 5) {
            owner.progressFormat = owner.getResources().getString(owner.isUpdate ? R.string.download_status_updating_map : R.string.download_status_downloading_map);
            owner.applyDownloadState(item.getTrack());
            ViewUtils.setVisibility(owner.cancelButton, owner.isUpdate ? View.VISIBLE : View.GONE);
        } else if ((status != 1) && (status != 2)) {
            if (status == -1) {
                ViewUtils.setVisibility(owner.cancelButton, View.GONE);
                owner.fadeOut(owner.findViewById(R.id.downloadingFrame), true, 400);
                owner.waitingDelay = true;
            } else if (status == 6) {
                ViewUtils.setVisibility(owner.cancelButton, View.GONE);
                owner.setProgressCounts(1, 1);
                ViewUtils.setText(owner.progressText,
                    owner.getResources().getString(owner.isUpdate ? R.string.finishing_status_updating_map : R.string.finishing_status_downloading_map));
            }
        } else {
            ViewUtils.setVisibility(owner.cancelButton, owner.isUpdate ? View.VISIBLE : View.GONE);
            ViewUtils.setText(owner.progressText, owner.getResources().getString(R.string.download_status_preparing));
        }
	}

	@Override
	public void onItemUpdated(RouteItem guide, GuideDownload download, int previousStatus, int errorCode) {
        // The previousStatus and errorCode values are passed straight on as the two progress
        // counts.
        owner.setProgressCounts(previousStatus, errorCode);
	}
}
