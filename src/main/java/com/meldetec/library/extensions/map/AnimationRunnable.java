package com.meldetec.library.extensions.map;

import com.meldetec.library.extensions.map.items.MapAnimation;

class AnimationRunnable implements Runnable {

    final JGMapView mapView;
    final MapAnimation item;
    final int index;

    AnimationRunnable(JGMapView view, MapAnimation item, int index) {

        this.mapView = view;
        this.item = item;
        this.index = index;
    }

    @Override
    public void run() {
        // The item stays animated only while adjustItemIntoView returns false; once it moves the map
        // to bring the item into view its animation ends.
        item.setAnimated(!mapView.adjustItemIntoView(item, index));
    }
}
