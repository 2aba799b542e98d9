/*
 * Toggles the favourite state of the host's current route state on each click.
 */
package com.meldetec.rutando.intro.JGView_04;

import android.view.View;

class SelectionClickListener implements View.OnClickListener {
    final GuideFragment host;

    SelectionClickListener(GuideFragment host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        GuideFragment.doToggleFavourite(host, host.routeState);
    }
}
