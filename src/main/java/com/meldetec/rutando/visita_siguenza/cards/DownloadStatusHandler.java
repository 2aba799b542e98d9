/*
 * Turns download events for a card's route item into what the card shows: status icon, progress
 * views, status text, swipe and tap availability, and the action numbers a tap reports.
 * onRangeChanged rebuilds all of this for a state number. When a download is tracked, it hands off
 * to onItemAdded or to handleOffline. onItemAdded picks the status text for a phase, then passes
 * the byte counts to onItemUpdated, which fills in the percentage and the bar. All state lives in
 * fields of the shared GuideCardHolder.
 */
package com.meldetec.rutando.visita_siguenza.cards;

import android.view.View;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.jg.download.guide.GuideDownload;
import com.meldetec.rutando.jg.content2.PoiListener;
import com.meldetec.rutando.jg.content2.RouteItem;
import com.meldetec.rutando.visita_siguenza.R;

import java.util.Locale;

class DownloadStatusHandler implements PoiListener {
    final GuideCardHolder card;

    DownloadStatusHandler(GuideCardHolder holder) {
        card = holder;
    }

    /**
     * Ends a download's display: hides the bar, slides the card shut and clears deleteVisible for
     * the next delete-button refresh.
     */
    private void hideProgress() {
        ViewUtils.setVisibility(card.progressBar, View.GONE);
        card.closeIfOpen();
        card.deleteVisible = false;
    }

    /**
     * Shows the delete button with the back panel's visibility only while deleteVisible is set;
     * otherwise it is INVISIBLE and keeps its layout space. It is skipped when the layout has no
     * back panel.
     */
    private void refreshProgressVisibility() {
        if (card.backView != null) {
            ViewUtils.setVisibility(card.deleteButton, card.deleteVisible ? card.backView.getVisibility() : View.INVISIBLE);
        }
    }

    /**
     * States 0 and 2 share one drawable, and every value without its own case, such as 6 to 9,
     * falls to the progress base image.
     */
    int iconForState(int state, int type) {
        switch (state) {
            case 4:
                return R.drawable.p2_btn_ver_guia;
            case 0:
            case 2:
                return R.drawable.p2_btn_comprar_guia;
            case 3:
                return R.drawable.p2_btn_descargar_guia;
            case 5:
                return R.drawable.p2_btn_actualizar_guia;
            default:
                return R.drawable.p2_base_1_progreso;
        }
    }

    /**
     * Every flag and action is reset first, so the switch only sets what differs. States 0 to 3
     * lock swiping and set one tap action. States 4 and 5 add a second action and may show delete.
     * States 6 and 7 track a running download. State 8 closes the card and falls through to 9,
     * which shows the spinner.
     */
    @Override
    public void onRangeChanged(RouteItem item, int state, int type) {
        GuideDownload info = item.getTrack();
        boolean needsTrack;

        card.swipeEnabled = true;
        card.deleteVisible = false;
        card.isUpdate = item.hasNewData();
        ViewUtils.setVisibility(card.statusImage, View.VISIBLE);
        ViewUtils.setVisibility(card.loadingView, View.GONE);
        card.leftAction = -1;
        card.rightAction = -1;

        ViewUtils.setImageResource(card.statusImage, iconForState(state, item.getInfoType()));
        switch (state) {
            case 0:
                card.swipeEnabled = false;
                card.leftAction = 0;
                needsTrack = false;
                break;
            case 2:
                card.swipeEnabled = false;
                card.leftAction = 1;
                needsTrack = false;
                break;
            case 3:
                card.swipeEnabled = false;
                card.leftAction = 2;
                needsTrack = false;
                break;
            case 4:
                card.rightAction = 10;
                card.leftAction = 3;
                card.deleteVisible = item.isInstallable();
                card.closeIfOpen();
                needsTrack = false;
                break;
            case 5:
                card.rightAction = 10;
                card.leftAction = 2;
                card.deleteVisible = item.isInstallable();
                needsTrack = false;
                break;
            case 6:
                card.rightAction = 11;
                card.deleteVisible = true;
                // Reuses onItemRemoved to write the queue or preparing text, passing the
                // download's status number, or 0 when there is no download.
                onItemRemoved(card.item, info, info != null ? info.getStatus() : 0);
                needsTrack = true;
                break;
            case 7:
                card.rightAction = 11;
                needsTrack = true;
                break;
            case 8:
                card.closeIfOpen();
            case 9:
                ViewUtils.setVisibility(card.loadingView, View.VISIBLE);
                needsTrack = false;
                break;
            default:
                needsTrack = false;
                break;
        }

        // States below 3 keep the disabled overlay visible.
        ViewUtils.setVisibility(card.disabledView, state >= 3 ? View.GONE : View.VISIBLE);
        // Must run before handleOffline below, which reads the offline flag and the connectivity
        // value this sets.
        card.setOfflineMode(needsTrack);
        // The progress panel shows while tracking or in state 9; the bar itself shows only in
        // state 7.
        ViewUtils.setVisibility(card.progressView, (!needsTrack && state != 9) ? View.GONE : View.VISIBLE);
        ViewUtils.setVisibility(card.progressBar, state == 7 ? View.VISIBLE : View.GONE);
        card.setSwipeEnabled(card.swipeEnabled);

        if (needsTrack) {
            // Only a state-7 download with data goes through onItemAdded, with its cancel state as
            // the phase; otherwise handleOffline writes the offline text when needed.
            if (info != null && state == 7) {
                onItemAdded(item, info, info.getCancelState());
            } else {
                card.handleOffline(info);
            }
        }

        refreshProgressVisibility();
        // Taps are enabled only below state 6, and updateClickable also blocks them while the card
        // is swiped open.
        card.clickable = state < 6;
        card.updateClickable();
    }

    /**
     * Phase -1 ends the progress. Phases 0 to 2 show the spinner with preparing text. Phases 3 to
     * 5 pick a downloading or updating format by isUpdate. Phase 6 shows finishing text and hides
     * the delete button and the bar.
     */
    @Override
    public void onItemAdded(RouteItem item, GuideDownload info, int itemType) {
        // True means offline without a connection or no download at all; returning here also
        // guarantees info is non-null below. A phase of -1 still clears the progress first.
        if (card.handleOffline(info)) {
            if (itemType == -1) {
                hideProgress();
            }
            return;
        }

        card.statusFormat = null;
        card.deleteVisible = true;
        switch (itemType) {
            case -1:
                hideProgress();
                card.progressMaxSet = false;
                return;
            case 0:
            case 1:
            case 2:
                card.setSwipeEnabled(true);
                ViewUtils.setVisibility(card.progressBar, View.GONE);
                ViewUtils.setVisibility(card.loadingView, View.VISIBLE);
                ViewUtils.setText(card.titleProgress, JGTextManager.getInstance().translate("download_status_preparing"));
                return;
            case 3:
                ViewUtils.setVisibility(card.loadingView, View.VISIBLE);
                card.statusFormat = JGTextManager.getInstance().translate(
                        card.isUpdate ? "download_status_updating" : "download_status_downloading");
                break;
            case 4:
                ViewUtils.setVisibility(card.loadingView, View.VISIBLE);
                card.statusFormat = JGTextManager.getInstance().translate(
                        card.isUpdate ? "download_status_updating_extra" : "download_status_downloading_extra");
                break;
            case 5:
                ViewUtils.setVisibility(card.loadingView, View.VISIBLE);
                card.statusFormat = JGTextManager.getInstance().translate(
                        card.isUpdate ? "download_status_updating_map" : "download_status_downloading_map");
                break;
            case 6:
                card.deleteVisible = false;
                ViewUtils.setText(card.titleProgress, JGTextManager.getInstance().translate(
                        card.isUpdate ? "finishing_status_updating_map" : "finishing_status_downloading_map"));
                card.progressMaxSet = false;
                break;
            default:
                card.progressMaxSet = false;
                return;
        }

        ViewUtils.setVisibility(card.progressBar, card.deleteVisible ? View.VISIBLE : View.GONE);
        refreshProgressVisibility();
        card.setSwipeEnabled(true);
        // Shows the current counts at once instead of waiting for the next update event.
        onItemUpdated(item, info, info.getDownloadedBytes(), info.getTotalSize());
    }

    /**
     * The last argument serves as the total: 250 of 1000 gives Math.round(25.0), so the text shows
     * 25. A total of zero or less shows 0 and leaves the bar untouched.
     */
    @Override
    public void onItemUpdated(RouteItem item, GuideDownload info, int downloaded, int remaining) {
        float percent;

        if (card.statusFormat != null) {
            percent = remaining > 0 ? 100 * (float) downloaded / remaining : 0;
            ViewUtils.setText(card.titleProgress, String.format(Locale.ENGLISH, card.statusFormat, Math.round(percent)));
        }

        if (card.progressBar != null && remaining > 0) {
            // The first positive total after a reset fixes the bar's maximum, so later totals do
            // not rescale it.
            if (!card.progressMaxSet) {
                card.progressBar.setMax(remaining);
                card.progressMaxSet = true;
            }
            card.progressBar.setProgress(downloaded);
        }
    }

    /**
     * Writes the queue text formatted with the number when it is positive, and the preparing text
     * otherwise, unless handleOffline reports offline or no download.
     */
    @Override
    public void onItemRemoved(RouteItem item, GuideDownload info, int itemType) {
        if (!card.handleOffline(info)) {
            ViewUtils.setText(card.titleProgress, (itemType > 0) ? String.format(Locale.ENGLISH,
                    JGTextManager.getInstance().translate("download_status_queue"), itemType)
                    : JGTextManager.getInstance().translate("download_status_preparing"));
        }
    }
}
