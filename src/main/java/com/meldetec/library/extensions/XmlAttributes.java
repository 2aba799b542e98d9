/*
 * Reads attributes of the tag an XmlPullParser sits on and moves the parser through nested
 * elements. The getters look up attributes without a namespace and use the supplied default only
 * when the attribute is absent; a present but malformed number throws NumberFormatException. skip
 * and seekTag track depth by counting start and end tags, so they are meant to start with the
 * parser on a start tag.
 */
package com.meldetec.library.extensions;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlAttributes {
    private XmlPullParser parser;

    public XmlAttributes(XmlPullParser xmlPullParser) {
        parser = xmlPullParser;
    }

    /**
     * Advances to the end tag matching the current start tag, or stays put if already on an end
     * tag; on <a><b/></a>, starting at <a>, the depth goes 2, 1, 0 and stops on </a>.
     */
    public static void skip(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
        if (xmlPullParser.getEventType() == XmlPullParser.END_TAG) {
            return;
        }
        int levels = 1;
        while (levels != 0) {
            switch (xmlPullParser.next()) {
                case XmlPullParser.END_TAG:
                    --levels;
                    break;
                case XmlPullParser.START_TAG:
                    ++levels;
            }
        }
    }

    /**
     * Searches forward inside the current element for a start tag named tag and stops on it. With
     * firstLevel true a match may be at any depth; with false only direct children match, since
     * other start tags raise the depth past 1. Returns false at the element's end tag or the end
     * of the document.
     */
    public static boolean seekTag(XmlPullParser xmlPullParser, String tag, boolean firstLevel) throws IOException, XmlPullParserException {
        int levels = 1;
        while (levels != 0) {
            switch (xmlPullParser.next()) {
                case XmlPullParser.END_DOCUMENT:
                    return false;

                case XmlPullParser.END_TAG:
                    --levels;
                    break;

                case XmlPullParser.START_TAG:
                    if ((firstLevel || levels == 1) && xmlPullParser.getName().equals(tag)) {
                        return true;
                    } else {
                        ++levels;
                    }
                    break;
            }
        }
        return false;
    }

    public double getDouble(String name, double value) {
        String tmp = parser.getAttributeValue(null, name);
        if (tmp != null) {
            value = Double.parseDouble(tmp);
        }
        return value;
    }

    public float getFloat(String name, float value) {
        String tmp = parser.getAttributeValue(null, name);
        if (tmp != null) {
            value = Float.parseFloat(tmp);
        }
        return value;
    }

    public int getInt(String name, int value) {
        String tmp = parser.getAttributeValue(null, name);
        if (tmp != null) {
            value = Integer.parseInt(tmp);
        }
        return value;
    }

    /**
     * Treats the value as an integer, nonzero meaning true.
     */
    public boolean getBoolean(String name, boolean def) {
        String tmp = parser.getAttributeValue(null, name);

        if (tmp != null) {
            def = (Integer.parseInt(tmp) != 0);
        }
        return def;
    }

    public String getString(String name, String defaultValue) {
        String data = parser.getAttributeValue(null, name);
        if (data == null) {
            data = defaultValue;
        }
        return data;
    }

    public String getAttribute(String name) {
        return parser.getAttributeValue(null, name);
    }

    public void skip() throws IOException, XmlPullParserException {
        skip(parser);
    }

    public boolean hasAttribute(String name) {
        return parser.getAttributeValue(null, name) != null;
    }

    /**
     * nextText needs the parser on a start tag and leaves it on the matching end tag; the default
     * replaces only a null result.
     */
    public String readTextOrDefault(String defaultText) throws IOException, XmlPullParserException {
        String data = defaultText;
        String valueText = parser.nextText();
        if (valueText != null) {
            data = valueText;
        }
        return data;
    }

    public boolean seekTag(String tag, boolean firstLevel) throws IOException, XmlPullParserException {
        return seekTag(parser, tag, firstLevel);
    }

}
