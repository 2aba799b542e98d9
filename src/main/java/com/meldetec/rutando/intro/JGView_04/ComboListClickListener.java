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
        // Clicks are ignored until the host has a navigator.
        if (host.navigator == null) return;

        host.closeAllPanels();

        POIListFragment fragment = POIListFragment.newInstance(host.poiSource, host.buildOptionList("combo_list"));
        // The shown flag, panel mode 4 and the hidden back button change only when showFragment
        // reports success.
        if (host.showFragment(fragment, "POIListFragment")) {
            host.comboShown = true;
            host.setPanelMode(4);
            ViewUtils.setVisibility(host.backButton, View.INVISIBLE);
            LogManager.log(73);
        }
    }
}
