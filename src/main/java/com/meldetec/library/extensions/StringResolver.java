package com.meldetec.library.extensions;

/**
 * Gives the shared value for a key, or null when it is not known yet; request makes it known.
 */
public interface StringResolver<T> {
    T get(T key);

    void request(T key);
}
