/*
 * Click handler for the map's hide button: it asks the owning fragment's host to pop the current
 * page, and does nothing while the fragment has no host.
 */
package com.meldetec.rutando.visita_siguenza.SKView_04.MapRef;

import android.view.View;

class HideButtonListener implements View.OnClickListener  {

    final MapRefFragment fragment;

    HideButtonListener(MapRefFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.host != null)
            fragment.host.popPage();
    }
}
