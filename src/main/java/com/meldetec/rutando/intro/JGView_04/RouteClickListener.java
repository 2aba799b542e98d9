/*
 * Opens the host's pending content, using the pending text and count held on the host at the
 * moment of the click.
 */
package com.meldetec.rutando.intro.JGView_04;

import android.view.View;

class RouteClickListener implements View.OnClickListener {
    final GuideFragment host;

    RouteClickListener(GuideFragment host) {
        this.host = host;
    }

    @Override
    public void onClick(View viewer) {
        GuideFragment.doOpenContent(host, host.pendingText, host.pendingCount);
    }
}
