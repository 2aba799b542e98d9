/*
 * Click handler that opens the point-of-interest list. It prepares the host's POI adapter and
 * builds a POIListFragment with the "combo_list" sections. Only when the animated open succeeds
 * does it mark the list as opened, notify the host item, hide the back button and log an event.
 */
package com.meldetec.rutando.intro.JGView_04;

import android.view.View;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.intro.JGUtilManager.LogManager;
import com.meldetec.rutando.visita_siguenza.poi.POIListFragment;

class ComboListClickListener implements View.OnClickListener {
    final GuideFragment host;
    ComboListClickListener(GuideFragment host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored while the host's own host reference is null.
        if (host.host == null) return;

        host.initPoiAdapter();

        POIListFragment fragment = POIListFragment.newInstance(host.poiAdapter, GuideFragment.doGetSectionList(host, "combo_list"));
        if (GuideFragment.doOpenAnimatedFragment(host, fragment, "POIListFragment")) {
            host.openedPoiList = true;
            host.notifyHostItem(4);
            ViewUtils.setVisibility(host.buttonBack, View.INVISIBLE);
            LogManager.log(73);
        }
    }
}
