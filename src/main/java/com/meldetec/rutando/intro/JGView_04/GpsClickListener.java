/*
 * Handles the GPS button in two ways. With no host, or with no simulated GPS, it switches the GPS
 * mode directly and logs the matching tracking event. Otherwise it opens a GPS option list whose
 * entries pass through the host's selection rule, and it updates host state only when that
 * fragment opens.
 */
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
        if (host.host == null || !host.gpsSimulated) {
            // Without the GPS panel the button toggles the GPS mode
            int mode = (host.currentGpsOption==0)?2:0;
            GuideFragment.doSelectGpsOption(host, mode);
            LogManager.log(GuideFragment.doGetTrackingEvent(host, mode));
            return;
        }

        host.ensureGpsItems();

        BaseOptionFragment fragment = GpsListFragment.newInstance(host.gpsItems);

        // The filter keeps a reference to this listener and reaches the host through it.
        fragment.setFilter(new GpsFilterListener(this));

        if (GuideFragment.doOpenAnimatedFragment(host, fragment, "GPSFragment")) {
            host.openedGpsOptions = true;
            LogManager.log(72);
            host.notifyHostItem(5);
            ViewUtils.setVisibility(host.buttonBack, View.INVISIBLE);
        }
    }

}
