/*
 * Typed accessors shared by the plist value classes, dictionaries included.
 */
package com.meldetec.library.extensions.plist;

public interface PlistValue {
    boolean getBoolean();
    int getInt();
    String getString();
}
