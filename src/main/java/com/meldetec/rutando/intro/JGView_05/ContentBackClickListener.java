/*
 * Click listener that forwards each click to one content view, ignoring which view was clicked.
 */
package com.meldetec.rutando.intro.JGView_05;

import android.view.View;

class ContentBackClickListener implements View.OnClickListener {

    /**
     * Set once at construction and never replaced.
     */
    final ContentView contentView;

    ContentBackClickListener(ContentView contentView) {
        this.contentView = contentView;
    }

    /**
     * A click only starts the content view's slideshow.
     */
    @Override
    public void onClick(View arg0) {
        contentView.startSlideshow();
    }
}
