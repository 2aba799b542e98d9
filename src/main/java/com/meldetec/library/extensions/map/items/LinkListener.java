package com.meldetec.library.extensions.map.items;

/**
 * Told when a link's end points moved.
 */
public interface LinkListener {
    void onLinkChanged(MapLink link);
}
