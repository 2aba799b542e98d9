package com.meldetec.rutando.jg.resource2;

/**
 * Notices from a ResourceHolder, both with the holder and the level. onUnloaded comes after a
 * retain, once the level is available; onLoaded comes after a release.
 */
public interface ResourceListener
{
    void onLoaded(Object item, int level);

    void onUnloaded(Object item, int level);
}
