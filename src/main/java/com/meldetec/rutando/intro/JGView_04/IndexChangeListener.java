/*
 * Relays download-state changes from a ProjectManager to the guide fragment. The static
 * doUpdateBanner helper uses the new state value to update the banner.
 */
package com.meldetec.rutando.intro.JGView_04;

import com.meldetec.rutando.jg.download.DownloadObserverAdapter;
import com.meldetec.rutando.jg.download.ProjectManager;

class IndexChangeListener extends DownloadObserverAdapter {
  final GuideFragment host;

  /**
   * Constructor
   * @param item GuideFragment
   */
  IndexChangeListener(GuideFragment item) {
    host = item;
  }

  @Override
  public void onStateChanged(ProjectManager sender, int value) {
    GuideFragment.doUpdateBanner(host, value);
  }
}
