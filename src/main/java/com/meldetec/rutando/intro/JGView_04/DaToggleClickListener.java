/*
 * Flips the host's following flag on each click, then refreshes the follow button so the button
 * shows the value just written.
 */
package com.meldetec.rutando.intro.JGView_04;

import android.view.View;

class DaToggleClickListener implements View.OnClickListener {
    final GuideFragment host;

    DaToggleClickListener(GuideFragment host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        host.followingEnabled = !host.followingEnabled;
        host.updateFollowButton();
    }
}
