/*
 * Opens the vive list with the "combo_vive_list" sections. Host flags, host item, back button and
 * log are updated only after a successful animated open.
 */
package com.meldetec.rutando.intro.JGView_04;

import android.view.View;
import android.widget.Toast;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.intro.JGUtilManager.LogManager;
import com.meldetec.rutando.visita_siguenza.fragment.vivelist.ViveListFragment;

class ViveListClickListener implements View.OnClickListener {
    final GuideFragment host;
    ViveListClickListener(GuideFragment host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        // The vive adapter must already exist: when it is null the user gets a short toast and
        // nothing opens, even before the host check runs.
        if (host.viveAdapter==null) {
            JGTextManager.getInstance().showToast("view_04_alert_vive", host.getContext(), Toast.LENGTH_SHORT);
            return;
        }

        if (host.host == null) return;

        host.initViveAdapter();
        ViveListFragment fragment = ViveListFragment.newInstance(host.viveAdapter, GuideFragment.doGetSectionList(host, "combo_vive_list"));
        if (GuideFragment.doOpenAnimatedFragment(host, fragment, "ViveListFragment")) {
            host.openedViveList = true;
            host.notifyHostItem(4);
            ViewUtils.setVisibility(host.buttonBack, View.INVISIBLE);
            LogManager.log(73);
        }
    }
}
