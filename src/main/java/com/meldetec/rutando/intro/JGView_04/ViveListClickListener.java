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
        // A missing vive source shows a toast and returns before the navigator check, so the toast
        // appears even without a navigator.
        if (host.viveSource==null) {
            JGTextManager.getInstance().showToast("view_04_alert_vive", host.getContext(), Toast.LENGTH_SHORT);
            return;
        }

        if (host.navigator == null) return;

        host.closeViveListPanel();
        ViveListFragment fragment = ViveListFragment.newInstance(host.viveSource, host.buildOptionList("combo_vive_list"));
        if (host.showFragment(fragment, "ViveListFragment")) {
            host.viveShown = true;
            host.setPanelMode(4);
            ViewUtils.setVisibility(host.backButton, View.INVISIBLE);
            // Logs code 73, the same as the combo list, so the log does not tell these two
            // openings apart.
            LogManager.log(73);
        }
    }
}
