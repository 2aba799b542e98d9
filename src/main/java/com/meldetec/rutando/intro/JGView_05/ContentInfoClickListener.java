/*
 * Toggles the held `ContentView`'s auto-scroll each time the view it is set on is clicked.
 */
package com.meldetec.rutando.intro.JGView_05;

import android.view.View;

class ContentInfoClickListener implements View.OnClickListener {

    final ContentView contentView;

    ContentInfoClickListener(ContentView contentView) {
        this.contentView = contentView;
    }

    @Override
    public void onClick(View arg0) {
        contentView.toggleAutoScroll();
    }
}
