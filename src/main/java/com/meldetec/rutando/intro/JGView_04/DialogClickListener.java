/*
 * Sends every dialog button press to the fragment's host as a single location-settings request.
 */
package com.meldetec.rutando.intro.JGView_04;

import android.content.DialogInterface;

/**
 * Reports result 1 whichever dialog button was pressed.
 */
class DialogClickListener implements DialogInterface.OnClickListener {
  final GuideFragment host;

  /**
   * Constructor
   */
  DialogClickListener(GuideFragment item) {
    host = item;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // When host.host is null the press does nothing, and the pressed button in which is never
    // read.
    if (host.host != null)
      host.host.openLocationSettings(1);
  }
}
