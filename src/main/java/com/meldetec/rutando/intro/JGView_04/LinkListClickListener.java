/*
 * Opens the link list: it makes sure the host's link adapter exists and wraps it in a
 * LinkListFragment. Only if the animated open succeeds does it flag the links list as opened, hide
 * the back button and log an event. Unlike the other list openers here, it notifies no host item.
 */
package com.meldetec.rutando.intro.JGView_04;

import android.view.View;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.intro.JGUtilManager.LogManager;
import com.meldetec.rutando.visita_siguenza.fragment.links.LinkListFragment;

class LinkListClickListener implements View.OnClickListener {
    final GuideFragment host;

    LinkListClickListener(GuideFragment host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        if (host.host == null) return;

        host.ensureLinkAdapter();

        LinkListFragment fragment = LinkListFragment.newInstance(host.linkListAdapter);
        if (GuideFragment.doOpenAnimatedFragment(host, fragment, "LinkListFragment")) {
            host.openedLinksList = true;
            ViewUtils.setVisibility(host.buttonBack, View.INVISIBLE);
            LogManager.log(75);
        }
    }
}
