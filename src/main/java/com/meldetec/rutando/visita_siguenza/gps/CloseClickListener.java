/*
 * Close-button handler that calls popPage on the fragment's host when one is set; it never reads
 * the clicked view, so callers may pass null.
 */
package com.meldetec.rutando.visita_siguenza.gps;

import android.view.View;

class CloseClickListener implements View.OnClickListener {
    final BaseOptionFragment fragment;

    CloseClickListener(BaseOptionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.host != null) {
            fragment.host.popPage();
        }
    }
}
