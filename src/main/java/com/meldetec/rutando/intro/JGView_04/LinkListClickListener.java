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
        // Clicks are ignored until the host has a navigator.
        if (host.navigator == null) return;

        host.closeLinkPanel();

        LinkListFragment fragment = LinkListFragment.newInstance(host.linkSource);
        // State changes only on success; unlike the combo and vive lists, the panel mode is left
        // as it was.
        if (host.showFragment(fragment, "LinkListFragment")) {
            host.linkShown = true;
            ViewUtils.setVisibility(host.backButton, View.INVISIBLE);
            LogManager.log(75);
        }
    }
}
