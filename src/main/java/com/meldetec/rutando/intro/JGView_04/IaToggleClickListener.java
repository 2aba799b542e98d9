/*
 * Switches the host's audio to the opposite of audioOn, then logs one of two event codes chosen
 * from audioOn as read after that switch.
 */
package com.meldetec.rutando.intro.JGView_04;

import android.view.View;

import com.meldetec.rutando.intro.JGUtilManager.LogManager;

class IaToggleClickListener implements View.OnClickListener {
    final GuideFragment host;

    IaToggleClickListener(GuideFragment host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        GuideFragment.doSetAudio(host, !host.audioOn);
        LogManager.log(host.audioOn ? 30 : 31);
    }
}
