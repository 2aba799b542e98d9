/*
 * Holds a string element's text, or the empty string for an empty element, leaving the parser on
 * the closing tag.
 */
package com.meldetec.library.extensions.plist;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PlistString implements PlistValue {
    private final String value;

    public PlistString(XmlPullParser parser) throws IOException, XmlPullParserException {
        String value = "";
        if (parser.next() == XmlPullParser.TEXT) {
            value = parser.getText();
            parser.nextTag();
        }
        this.value = value;
    }

    @Override
    public boolean getBoolean() {
        // True only for "true" in any letter case.
        return Boolean.parseBoolean(value);
    }

    @Override
    public int getInt() {
        // Throws NumberFormatException for text like "abc" or "1.5".
        return Integer.parseInt(value);
    }

    @Override
    public String getString() {
        return value;
    }
}
