/*
 * Gives empty panning and animation callbacks, so subclasses only implement the other
 * ARViewListener methods.
 */
package com.meldetec.library.extensions.augmented;

public abstract class ARViewListenerAdapter implements ARViewListener {

    @Override
    public void onViewPanned(JGARView view, float distanceX, float distanceY) {}

    @Override
    public void onViewAnimating(JGARView view, boolean fast) {}
}
