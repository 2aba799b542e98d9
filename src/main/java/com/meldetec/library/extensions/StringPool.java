package com.meldetec.library.extensions;

import java.util.HashMap;

/**
 * Interning pool: the first request of a value makes it the instance shared by every later get
 * of an equal key.
 */
public class StringPool<T> implements StringResolver<T> {
    private final HashMap<T, T> values = new HashMap<>();

    @Override
    public T get(T key) {
        return values.get(key);
    }

    @Override
    public void request(T key) {
        if (!values.containsKey(key)) values.put(key, key);
    }
}
