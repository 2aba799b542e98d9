/*
 * Runnable that reports one changed index range, firstIndex to lastIndex, to every PoiListener of
 * a RouteItem. It holds the lock on that layer's listeners list, so code synchronized on the same
 * list can't change it during the loop.
 */
package com.meldetec.rutando.jg.content2;

import java.util.Iterator;

class ListenerNotifier implements Runnable {

    final RouteItem layer;
    final int firstIndex;
    final int lastIndex;

    ListenerNotifier(RouteItem layer, int firstIndex, int lastIndex) {
        this.layer = layer;
        this.firstIndex = firstIndex;
        this.lastIndex = lastIndex;
    }

    @Override
    public void run() {
        synchronized (this.layer.listeners) {
            Iterator iterator = this.layer.listeners.iterator();

            while (iterator.hasNext()) {
                PoiListener l = (PoiListener) iterator.next();

                l.onRangeChanged(this.layer, this.firstIndex, this.lastIndex);
            }

        }
    }
}
