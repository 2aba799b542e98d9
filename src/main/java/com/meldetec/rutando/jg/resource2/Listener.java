package com.meldetec.rutando.jg.resource2;

/**
 * Told by a LoadTask when it has finished loading its resources.
 */
public interface Listener
{
    void onLoadFinished(LoadTask task);
}
