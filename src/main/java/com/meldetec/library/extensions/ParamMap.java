/*
 * Holds string parameters under case-insensitive keys and parses them on demand. fromPairs and
 * fromUri build a map, and the typed getters parse a stored value, falling back to the given
 * default only when the key is absent. toPairs flattens the map back into alternating keys and
 * values.
 */
package com.meldetec.library.extensions;

import android.net.Uri;

import java.util.Map;
import java.util.Set;

public class ParamMap extends CaseInsensitiveMap<String> {

    public ParamMap() {
    }

    public ParamMap(int capacity) {
        super(capacity);
    }

    public ParamMap(int capacity, float loadFactor) {
        super(capacity, loadFactor);
    }

    /**
     * Reads alternating key, value entries and needs an even length; {"a", "1", "B", "2"} gives a
     * → 1 and b → 2, and a repeated key keeps its last value.
     */
    public static ParamMap fromPairs(String[] keyValue) {
        ParamMap result = new ParamMap();
        int index = 0;
        while (index < keyValue.length) {
            String key = keyValue[index++];
            result.put(key, keyValue[index++]);
        }
        return result;
    }

    /**
     * Query names that differ only in case collapse into one key, and for a repeated name
     * getQueryParameter supplies only its first value.
     */
    public static ParamMap fromUri(Uri uri) {
        ParamMap result = new ParamMap();
        Set<String> keySet = uri.getQueryParameterNames();
        for (String key : keySet) {
            result.put(key, uri.getQueryParameter(key));
        }
        return result;
    }

    /**
     * A present value that is not a number throws NumberFormatException; the default is used only
     * for a missing key.
     */
    public double getDouble(String key, double value) {
        String tmp = get(key);
        if (tmp != null) {
            value = Double.parseDouble(tmp);
        }
        return value;
    }

    public float getFloat(String key, float value) {
        String tmp = get(key);
        if (tmp != null) {
            value = Float.parseFloat(tmp);
        }
        return value;
    }

    public int getInt(String key, int value) {
        String tmp = get(key);
        if (tmp != null) {
            value = Integer.parseInt(tmp);
        }
        return value;
    }

    public String getRaw(String key) {
        return get(key);
    }

    public long getLong(String key, long value) {
        String tmp = get(key);
        if (tmp != null) {
            value = Long.parseLong(tmp);
        }
        return value;
    }

    public String getString(String key, String def) {
        String tmp = get(key);
        if (tmp == null) {
            tmp = def;
        }
        return tmp;
    }


    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    /**
     * Parses the value as an integer, so "1" or "5" is true and "0" false, while "true" throws
     * NumberFormatException.
     */
    public boolean getBoolean(String key, boolean def) {
        String tmp = get(key);

        if (tmp != null) {
            def = (Integer.parseInt(tmp) != 0);
        }
        return def;
    }

    /**
     * Entries come out in the map's iteration order with lowercased keys, so fromPairs(toPairs())
     * gives an equal map.
     */
    public String[] toPairs() {
        int i = 0;
        String[] result = new String[this.size() * 2];
        for (Map.Entry<String, String> entry : this.entrySet()) {
            result[i++] = entry.getKey();
            result[i++] = entry.getValue();
        }
        return result;
    }

    public int getIntOrZero(String type) {
        return getInt(type, 0);
    }
}
