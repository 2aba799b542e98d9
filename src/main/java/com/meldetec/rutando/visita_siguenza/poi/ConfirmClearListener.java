/*
 * Dialog button handler that calls the fragment's openAppSettings whichever button fired it, since
 * the which argument is ignored.
 */
package com.meldetec.rutando.visita_siguenza.poi;

import android.content.DialogInterface;

class ConfirmClearListener implements DialogInterface.OnClickListener {

    final POIListFragment owner;

    ConfirmClearListener(POIListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogFragment, int which) {
        this.owner.openAppSettings();
    }
}
