/*
 * Opens a new map reference fragment on each click and lets the host update it. It records the
 * opened state, log event, host item and hidden back button only when the animated open succeeds.
 */
package com.meldetec.rutando.intro.JGView_04;

import android.view.View;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.intro.JGUtilManager.LogManager;
import com.meldetec.rutando.visita_siguenza.SKView_04.MapRef.MapRefFragment;

class MapRefClickListener implements View.OnClickListener {
    final GuideFragment host;

    MapRefClickListener(GuideFragment host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        if (host.host == null) return;
        // Stored on the host before updateMapRef runs, so that call sees this new instance; the
        // field keeps it even if the open fails.
        host.mapRefFragment = MapRefFragment.newInstance();

        host.updateMapRef();
        if (GuideFragment.doOpenAnimatedFragment(host, host.mapRefFragment, "MapRefFragment")) {
            host.openedMapRef = true;
            LogManager.log(80);
            host.notifyHostItem(8);
            ViewUtils.setVisibility(host.buttonBack, View.INVISIBLE);
        }

    }
}
