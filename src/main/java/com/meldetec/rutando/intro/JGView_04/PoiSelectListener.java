/*
 * Opens the content of a clicked search entry in the host GuideFragment by passing the entry's
 * card and type to doOpenContent, then logs event 32 with that card.
 */
package com.meldetec.rutando.intro.JGView_04;

import com.meldetec.rutando.intro.JGUtilManager.LogManager;
import com.meldetec.rutando.jg.content2.SearchEntry;
import com.meldetec.rutando.visita_siguenza.fragment.links.LinkAdapter;

class PoiSelectListener implements LinkAdapter.OnLinkClickListener {
    final GuideFragment host;

    PoiSelectListener(GuideFragment host) {
        this.host = host;
    }

    @Override
    public void onLinkClick(LinkAdapter adapter, SearchEntry item) {
        // Null entries and entries of type -1 are dropped: nothing opens and nothing is logged.
        if (item == null || item.getType()==-1) return;
        GuideFragment.doOpenContent(host, item.getCard(), item.getType());
        // The log call runs only after doOpenContent returns, so an exception there skips logging.
        LogManager.logWithData(32, item.getCard());
    }
}
