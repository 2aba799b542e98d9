/*
 * Handles a chosen option. If the fragment's filter accepts it, the option's id is stored as
 * optionId in a new result Bundle and the page is closed through the fragment's close listener.
 */
package com.meldetec.rutando.visita_siguenza.gps;

import android.os.Bundle;
import android.widget.Adapter;

import com.meldetec.rutando.intro.GalleryPageChangeListener;

class SelectionListener implements GalleryPageChangeListener {
    final BaseOptionFragment fragment;

    SelectionListener(BaseOptionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(Adapter parent, Object item, int position) {
        Option option = (Option) item;
        // A rejected option returns before any result is made, so the page stays open and the
        // extras keep their earlier value.
        if ((fragment.filter != null) && (!fragment.filter.accept(option)))
            return ;
        fragment.resultBundle = new Bundle();
        fragment.resultBundle.putInt("optionId", option.getOptionId());
        fragment.closeListener.onClick(null);
    }
}
