/*
 * Dialog button handler that sends the user to the app settings screen through the host, whatever
 * button index it receives.
 */
package com.meldetec.rutando.intro.JGView_04;

import android.content.DialogInterface;

class DialogOkListener implements DialogInterface.OnClickListener {
    final GuideFragment host;
    DialogOkListener(GuideFragment host) {
        this.host = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        host.openAppSettings();
    }
}
