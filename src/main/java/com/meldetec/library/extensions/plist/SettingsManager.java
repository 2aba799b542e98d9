/*
 * Loads a plist from an asset or stream into one shared instance whose getters read keys from the
 * top-level dict. Each call to load builds a new instance and replaces the old one; getInstance
 * returns null until the first load. Parse errors are logged rather than thrown, and a failure
 * before a dict is fully read leaves no root, so every getter then returns the caller's default.
 */
package com.meldetec.library.extensions.plist;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SettingsManager {
    private PlistDict root = null;
    private static final String NAMESPACE = null;
    private static SettingsManager instance = null;

    public SettingsManager(InputStream stream) {
        // A null stream, as from a missing asset, leaves root null so all getters return defaults.
        if (stream == null) return;

        // Kept as the message for XmlPullParserException and NumberFormatException. Only
        // IOException changes it.
        String errorCode = "Input PList incorrect";
        try {
            parse(stream);
            // Skips the error log on success.
            return;
        } catch (IOException e) {
            errorCode = "Input IO PList exception";
        } catch (XmlPullParserException e) {
            // No-op
        } catch (NumberFormatException e) {
            // No-op
        }

        Log.e("JGSettingsManager", errorCode);
    }

    public static SettingsManager getInstance() {
        return instance;
    }

    public static void loadFromAssets(Context context, String plistName) {
        InputStream stream = null;
        try {
            stream = context.getAssets().open(plistName);
        } catch (IOException e) {
            Log.e("JGSettingsManager", "Input PList Asset " + plistName + " not exist");
        }
        // Runs even when opening failed, so the instance is still replaced by one holding no data.
        load(stream);

        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Log.e("JGSettingsManager", "Error in close plist Data ");
            }
        }
    }

    public static void load(InputStream stream) {
        instance = new SettingsManager(stream);
    }

    public int getInt(String key, int defValue) {
        return root != null ? root.getIntOr(key, defValue) : defValue;
    }

    public PlistDict getDict(String key) {
        return root != null ? root.getDict(key) : null;
    }

    public String getString(String key, String defValue) {
        return root != null ? root.getStringOr(key, defValue) : defValue;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return root != null ? root.getBooleanOr(key, defValue) : defValue;
    }

    public void parse(InputStream stream) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the parser detect it from the document.
        parser.setInput(stream, null);
        parser.nextTag();
        // Throws XmlPullParserException if the root element is not plist.
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "plist");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG){
                continue;
            }

            // Only dict children become root; if several appear, the last one read wins.
            if (parser.getName().equals("dict")) {
                root = new PlistDict(parser);
            }
        }
    }
}
