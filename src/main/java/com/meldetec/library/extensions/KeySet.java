/*
 * HashSet with a map-style containsKey that calls contains.
 */
package com.meldetec.library.extensions;

import java.util.HashSet;

/**
 * Hash set of keys.
 */
public class KeySet<T> extends HashSet<T> {
    public KeySet(int capacity) {
        super(capacity);
    }

    public boolean containsKey(T key) {
        return contains(key);
    }
}
