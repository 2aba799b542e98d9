/*
 * Turns one dict element into a map from lower-cased keys to typed values, recursing into nested
 * dicts and passing string, integer and real elements to their own classes. Each child handler
 * starts on its opening tag and leaves the parser on its closing tag, so the loop can step on.
 * Other elements are logged, skipped whole, and their keys dropped. The getters fall back to the
 * caller's default for absent keys.
 */
package com.meldetec.library.extensions.plist;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PlistDict implements PlistValue {
    /**
     * Null when nothing was kept; every getter checks that first.
     */
    private HashMap<String, PlistValue> entries;

    public PlistDict(XmlPullParser parser) throws IOException, XmlPullParserException {
        Vector<String> keys = new Vector<String>(1);
        Vector<PlistValue> values = new Vector<PlistValue>(1);
        parser.require(XmlPullParser.START_TAG, null, "dict");
        // Ends on this dict's own end tag, since every child handler leaves the parser on its
        // child's end tag and next steps past it.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            // Expects a key element before every value; readKey leaves the parser on the value's
            // start tag.
            String key = readKey(parser);
            PlistValue value = null;
            String name = parser.getName();
            switch (name) {
                case "dict":
                    value = new PlistDict(parser);
                    break;
                case "true":
                    value = new PlistBoolean(true);
                    // Steps to the empty tag's end tag, where the other handlers also stop.
                    parser.nextTag();
                    break;
                case "false":
                    value = new PlistBoolean(false);
                    parser.nextTag();
                    break;
                case "string":
                    value = new PlistString(parser);
                    break;
                case "integer":
                    value = new PlistInteger(parser);
                    break;
                case "real":
                    value = new PlistReal(parser);
                    break;
                case "boolean":
                    // A non-plist boolean element whose text is compared ignoring case, so "TRUE"
                    // gives true and "yes" or empty text gives false.
                    value = new PlistBoolean((new PlistString(parser)).getString().equalsIgnoreCase("true"));
                    break;
                default:
                    Log.w("JGSettingsManager", "skip plist Item " + name);
                    // Consumes the whole subtree; value stays null, so this key is not stored.
                    skipElement(parser);
                    break;
            }

            if (value != null) {
                keys.add(key);
                values.add(value);
            }
        }

        if (keys.size() > 0) {
            int count = values.size();
            // Load factor 1 means no rehash while filling: 5 entries get capacity 8, threshold 8.
            // A repeated key keeps its last value.
            entries = new HashMap<>(count, 1);
            for (int i = 0; i < count; i++) {
                entries.put(keys.get(i), values.get(i));
            }
        }
    }

    // Keys are stored lower-cased so lookups are case-insensitive
    private String readKey(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "key");
        String key = "";
        // An empty key element yields END_TAG here, leaving the key as the empty string.
        if (parser.next() == XmlPullParser.TEXT) {
            key = parser.getText();
            parser.nextTag();
        }
        if (parser.getEventType() == XmlPullParser.END_TAG) {
            parser.nextTag();
        }

        return key.toLowerCase();
    }

    private void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Counts open elements: <array><string/></array> goes 1, 2, 1, 0, stopping on the array
        // end tag.
        int deep = 1;
        while(deep != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    deep--;
                    break;
                case XmlPullParser.START_TAG:
                    deep++;
                    break;
            }
        }
    }

    public int getIntOr(String key, int defValue) {
        if (entries == null) {
            return defValue;
        }

        PlistValue r = entries.get(key.toLowerCase());

        return r != null ? r.getInt() : defValue;
    }

    public PlistDict getDict(String key) {
        if (entries == null) {
            return null;
        }

        PlistValue r = entries.get(key.toLowerCase());

        // Returns null when the entry exists but is not a dict.
        return r instanceof  PlistDict ? (PlistDict)r : null;
    }

    public String getStringOr(String key, String defValue) {
        if (entries == null) {
            return defValue;
        }

        PlistValue r = entries.get(key.toLowerCase());

        return r != null ? r.getString() : defValue;
    }

    public boolean getBooleanOr(String key, boolean defValue) {
        if (entries == null) {
            return defValue;
        }

        PlistValue r = entries.get(key.toLowerCase());

        return r != null ? r.getBoolean() : defValue;
    }

    /**
     * A nested dict read as a scalar gives false, 0 or null rather than the caller's default.
     */
    @Override
    public boolean getBoolean() {
        return false;
    }
    @Override
    public int getInt() {
        return 0;
    }
    @Override
    public String getString() {
        return null;
    }
}
