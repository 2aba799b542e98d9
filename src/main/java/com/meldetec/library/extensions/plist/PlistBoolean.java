/*
 * Wraps a parsed plist boolean; as an int it reads 1 for true and 0 for false, and as text "true"
 * or "false".
 */
package com.meldetec.library.extensions.plist;

public class PlistBoolean implements PlistValue{
    private final boolean value;

    public PlistBoolean(boolean value) {
        this.value = value;
    }

    @Override
    public boolean getBoolean() {
        return this.value;
    }

    @Override
    public int getInt() {
        return this.value ? 1 : 0;
    }

    @Override
    public String getString() {
        return String.valueOf(this.value);
    }
}
