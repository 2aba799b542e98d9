package com.meldetec.rutando.intro.JGView_04;

import android.view.View;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.intro.JGUtilManager.LogManager;
import com.meldetec.rutando.visita_siguenza.gps.BaseOptionFragment;
import com.meldetec.rutando.visita_siguenza.gps.GpsListFragment;

class GpsClickListener implements View.OnClickListener {
    final GuideFragment host;

    GpsClickListener(GuideFragment host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        if (host.navigator == null || !host.gpsAvailable) {
            // Without the GPS panel the button toggles the GPS mode
            int mode = (host.gpsMode==0)?2:0;
            host.setGpsMode(mode);
            LogManager.log(host.gpsLogCode(mode));
            return;
        }

        host.closeGpsPanel();

        BaseOptionFragment fragment = GpsListFragment.newInstance(host.gpsOptions);

        // Each opening gets a new filter tied to this listener's host.
        fragment.setFilter(new GpsFilterListener(this));

        // The shown flag, log entry, panel mode 5 and hidden back button change only when the
        // fragment is shown.
        if (host.showFragment(fragment, "GPSFragment")) {
            host.gpsShown = true;
            LogManager.log(72);
            host.setPanelMode(5);
            ViewUtils.setVisibility(host.backButton, View.INVISIBLE);
        }
    }

}
