/*
 * Click listener tied to one content view; the clicked view itself is never read.
 */
package com.meldetec.rutando.intro.JGView_05;

import android.view.View;

class ContentReloadClickListener implements View.OnClickListener {

    /**
     * Final, so the listener always targets the same content view.
     */
    final ContentView contentView;

    ContentReloadClickListener(ContentView contentView) {
        this.contentView = contentView;
    }

    /**
     * A click only stops the content view's slideshow.
     */
    @Override
    public void onClick(View arg0) {
        contentView.stopSlideshow();
    }
}
