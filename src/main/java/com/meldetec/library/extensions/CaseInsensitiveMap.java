/*
 * Stores values under lowercased String keys: put and get both lowercase the key, so "Zoom" and
 * "zoom" reach the same entry, and keys must be non-null Strings.
 */
package com.meldetec.library.extensions;

import java.util.HashMap;

public class CaseInsensitiveMap<T> extends HashMap<String, T> {
    public CaseInsensitiveMap() {
    }

    public CaseInsensitiveMap(int capacity) {
        super(capacity);
    }

    public CaseInsensitiveMap(int capacity, float loadFactor) {
        super(capacity, loadFactor);
    }

    @Override
    public T put(String key, T value) {
        return super.put(key.toLowerCase(), value);
    }

    @Override
    public T get(Object key) {
        return super.get(((String) key).toLowerCase());
    }
}
