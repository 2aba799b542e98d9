/*
 * Click handler that pops the current page from the fragment's host, and does nothing while the
 * fragment has no host.
 */
package com.meldetec.rutando.visita_siguenza.fragment.links;

import android.view.View;

class HidePoiListClickListener implements View.OnClickListener {
    final LinkListFragment fragment;

    HidePoiListClickListener(LinkListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.host != null) fragment.host.popPage();
    }
}
