/*
 * Holds a real element's text parsed as a double, 0 when empty; the parser ends on the closing
 * tag.
 */
package com.meldetec.library.extensions.plist;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PlistReal implements PlistValue {
    private final double value;

    public PlistReal(XmlPullParser parser) throws IOException, XmlPullParserException {
        double value = 0;
        if (parser.next() == XmlPullParser.TEXT) {
            // Text such as "abc" throws NumberFormatException.
            value = Double.parseDouble(parser.getText());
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
        // Truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
        return (int) value;
    }

    @Override
    public String getString() {
        return String.valueOf(value);
    }
}
