/*
 * Supplies an empty onLoaded so subclasses such as ThumbnailObserver override only what they need.
 */
package com.meldetec.rutando.jg.resource2;

public abstract class ResourceListenerAdapter implements ResourceListener
{
    @Override
    public void onLoaded(Object item, int level) {}
}
