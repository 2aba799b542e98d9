/*
 * Shows the guide picked in navigation while it is pending. onCreateView inflates the layout and
 * binds the guide card, which enqueues the guide's download with ProjectManager and hands cancel
 * links to GuideCancelListener. onDestroyView unbinds the card and releases the guide's base.
 */
package com.meldetec.rutando.jg.guide2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldetec.rutando.intro.JGMainActivity;
import com.meldetec.rutando.intro.JGView_00.BaseJGFragment;
import com.meldetec.rutando.jg.content2.RouteItem;
import com.meldetec.rutando.jg.download.ProjectManager;
import com.meldetec.rutando.jg.guide.GuideItemCallback;
import com.meldetec.rutando.visita_siguenza.R;
import com.meldetec.rutando.visita_siguenza.cards.GuideCardHolder;

import java.util.HashSet;

public class GuidePendingFragment extends BaseJGFragment {

    /**
     * Cleared by bindGuide each time the view is built; getExtras returns it.
     */
    private Bundle savedBundle;
    private GuideCardHolder guideView;
    RouteItem guide;
    /**
     * Guide ids whose cancel was confirmed; recreated on each bind, so a rebuilt view can offer
     * cancelling again.
     */
    HashSet<Integer> cancelledIds;

    private GuideItemCallback listener = new GuideCancelListener(this);

    private View bindGuide(View root, JGMainActivity.NavigationItem selectedItem) {
        savedBundle = null;
        View card = root.findViewById(R.id.guideItemView);
        // guide, guideView and cancelledIds are only set when both a navigation item and the card
        // view exist.
        if (selectedItem != null && card != null) {
            cancelledIds = new HashSet<>();
            guide = selectedItem.getGuideInfo();
            guideView = new GuideCardHolder(card);
            guideView.bind(guide);
            guideView.setListener(listener);
            // The card is bound even for a null guide, but a download is only enqueued for a real
            // one.
            if (guide != null) {
                ProjectManager.getInstance().enqueueDownload(guide);
            }
        }
        return root;
    }

    public static GuidePendingFragment newInstance() {
        GuidePendingFragment fragment = new GuidePendingFragment();
        return fragment;
    }

    @Override
    public Bundle getExtras() {
        return savedBundle;
    }

    @Override
    protected String getCategoryKey() {
        return "GuidePendingFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_jgview_02_guide_pending, container, false);
        bindGuide(root, getNavigationItem());
        return root;
    }

    @Override
    public void onDestroyView() {
        // Runs only if bindGuide built the card; the card is bound to null before the guide's base
        // is released, all ahead of super.
        if (guideView != null) {
            guideView.bind(null);
            if (guide != null) {
                guide.releaseBase();
            }
        }
        super.onDestroyView();
    }
}
