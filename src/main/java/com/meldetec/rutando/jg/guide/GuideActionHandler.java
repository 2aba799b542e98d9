/*
 * Carries out the guide list's callbacks against the owning fragment: it opens or closes guide
 * cards, enqueues downloads, shows guide entries, confirms deletes and cancels, and opens link
 * URLs. Confirm dialogs are skipped while a route id is in the fragment's blockedIds set. The
 * confirm listeners fill that set and DownloadEventListener empties it.
 */
package com.meldetec.rutando.jg.guide;

import android.widget.Toast;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.rutando.intro.JGUtilManager.LogManager;
import com.meldetec.rutando.jg.download.ProjectManager;
import com.meldetec.rutando.jg.content.LinkItem;
import com.meldetec.rutando.jg.content2.RouteItem;
import com.meldetec.rutando.visita_siguenza.cards.GuideCardHolder;

/**
 * Main view GuideListCallback. Calls to the item it receives callbacks for.
 */
class GuideActionHandler implements GuideListCallback {

    final GuideFragmentBase owner;

    GuideActionHandler(GuideFragmentBase fragment) {
        this.owner = fragment;
    }

    @Override
    public void onGuideStateChanged(GuideLinkAdapter adapter, int selectedId, boolean open) {
        // selectedId is an adapter position, not a route id. When that card is not laid out, the
        // holder is null and the call is skipped; onBindViewHolder applies the open state again
        // when the card is bound.
        GuideCardHolder h = (GuideCardHolder) owner.guideList.findViewHolderForAdapterPosition(selectedId);
        if (h != null) {
            h.setOpen(open, true);
        }
    }

    @Override
    public void onGuideItemAction(GuideLinkAdapter adapter, RouteItem selectedItem, int actionId) {
        switch (actionId) {
            case -1 :
                break;
            case 2 :
                // This enqueues the download without a confirmation or a blockedIds check.
                ProjectManager.getInstance().enqueueDownload(selectedItem);
                break;
            case 3 :
                owner.host.showGuideEntry(selectedItem, 0, 0, null);
                // Event 68 is logged with the route id after the entry is shown.
                LogManager.logWithData(68, String.valueOf(selectedItem.getId()));
                break;
            case 10 :
                // Skipped while the route id is blocked, that is, from a confirmed delete or
                // cancel until its alert has been shown.
                if (!owner.blockedIds.contains(selectedItem.getId())) {
                    JGTextManager.getInstance().showTokenConfirm(
                            "alert_down_delete", new DeleteConfirmListener(this, selectedItem),
                            null, owner.getActivity(), new String[]{"$[guide]", selectedItem.toString()});
                }
                break;
            case 11 :
                if (!owner.blockedIds.contains(selectedItem.getId())) {
                    JGTextManager.getInstance().showTokenConfirm(
                            selectedItem.hasNewData()? "alert_upd_cancel" : "alert_down_cancel",
                            new CancelConfirmListener(this, selectedItem),
                            null, owner.getActivity(), new String[]{"$[guide]", selectedItem.toString()});
                }
                break;
            // Any action id not listed above only shows a short toast with the guide's title.
            default :
                JGTextManager.getInstance().showFormattedToast(
                        "view_02_alert_pending_guide", owner.getContext(), Toast.LENGTH_SHORT,
                        new Object[]{selectedItem.getTitle()});
                break;
        }

    }

    @Override
    public void onLinkItemAction(GuideLinkAdapter adapter, LinkItem selectedItem, int actionId) {
        // actionId is not used here; LinkClickListener passes the link's adapter position in it.
        owner.openUrl(selectedItem.getUrl());
    }

}
