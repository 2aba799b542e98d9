/*
 * Opens the filtered POI list on click. After making sure the host's filtered adapter exists, it
 * builds a FilteredPoiListFragment from the "combo_filtered_list" sections. The route-list flag,
 * host item notification, back-button hiding and logging happen only if the animated open reports
 * success. Clicks are ignored while host.host is null.
 */
package com.meldetec.rutando.intro.JGView_04;

import android.view.View;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.intro.JGUtilManager.LogManager;
import com.meldetec.rutando.visita_siguenza.fragment.filtered.FilteredPoiListFragment;

class FilteredPoiListClickListener implements View.OnClickListener {
    final GuideFragment host;

    FilteredPoiListClickListener(GuideFragment host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        if (host.host == null) return;

        host.ensureFilteredAdapter();

        FilteredPoiListFragment fragment = FilteredPoiListFragment.newInstance(host.filteredPoiAdapter, GuideFragment.doGetSectionList(host, "combo_filtered_list"));
        if (GuideFragment.doOpenAnimatedFragment(host, fragment, "FilteredPOIListFragment")) {
            host.openedRoutePoiList = true;
            host.notifyHostItem(7);
            ViewUtils.setVisibility(host.buttonBack, View.INVISIBLE);
            LogManager.log(74);
        }
    }
}
