/*
 * On every global layout pass, pins the minicard to the bottom of the fragment's view: a 1200 px
 * view and a 300 px card give y = 900. Nothing moves if either view is missing.
 */
package com.meldetec.rutando.intro.JGView_04;

import android.view.View;
import android.view.ViewTreeObserver;

class LayoutPositionListener implements  ViewTreeObserver.OnGlobalLayoutListener {
    final GuideFragment host;

    LayoutPositionListener(GuideFragment host) {
        this.host = host;
    }

    @Override
    public void onGlobalLayout() {
        View view = host.getView();
        if (host.minicardView!=null && view!=null) host.minicardView.setY(view.getHeight() - host.minicardView.getHeight());
    }


}
