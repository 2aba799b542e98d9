/*
 * Posts each marker distance change to the minicard as a DistanceRunnable, and drops the change
 * when no card is shown.
 */
package com.meldetec.rutando.jg.ar;

import com.meldetec.library.extensions.augmented.ARItem;

class DistanceListener extends ARItem.ARItemListenerAdapter {
    final ArScreen owner;

    DistanceListener(ArScreen owner) {
        this.owner = owner;
    }

    @Override
    public void onDistanceChanged(ARItem item, float distance) {
        if (owner.activeMinicard != null) {
            owner.activeMinicard.post(new DistanceRunnable(this, distance));
        }
    }
}
