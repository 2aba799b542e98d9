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
        host.setIaVisible(!host.iaVisible);
        // Reads iaVisible after setIaVisible, so 30 is logged when the panel ends up visible and
        // 31 otherwise.
        LogManager.log(host.iaVisible ? 30 : 31);
    }
}
