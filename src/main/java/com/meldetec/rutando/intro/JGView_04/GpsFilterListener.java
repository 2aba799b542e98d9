/*
 * Option filter for the GPS list that accepts an option exactly when the host fragment, reached
 * through the owning click listener, reports it as selectable.
 */
package com.meldetec.rutando.intro.JGView_04;

import com.meldetec.rutando.visita_siguenza.gps.Option;
import com.meldetec.rutando.visita_siguenza.gps.OptionFilter;

class GpsFilterListener implements OptionFilter {
    final GpsClickListener clickListener;
    GpsFilterListener(GpsClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public boolean accept(Option item) {
        return GuideFragment.doCanSelectOption(clickListener.host, item);
    }
}
