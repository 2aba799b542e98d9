/*
 * Holds an integer element's text parsed as a long, 0 when empty; the parser ends on the closing
 * tag.
 */
package com.meldetec.library.extensions.plist;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PlistInteger implements PlistValue {
    private final long value;

    public PlistInteger(XmlPullParser parser) throws IOException, XmlPullParserException {
        long value = 0;
        if (parser.next() == XmlPullParser.TEXT) {
            // Non-numeric text throws NumberFormatException.
            value = Long.parseLong(parser.getText());
            parser.nextTag();
        }
        this.value = value;
    }

    @Override
    public boolean getBoolean() {
        return value != 0;
    }

    @Override
    public int getInt() {
        // The cast keeps the low 32 bits, so 4294967297 becomes 1.
        return (int) value;
    }

    @Override
    public String getString() {
        return String.valueOf(value);
    }
}
