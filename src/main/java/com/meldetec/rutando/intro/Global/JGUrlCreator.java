package com.meldetec.rutando.intro.Global;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds JGUrl objects from a Parcel; newArray returns an array of nulls of the requested size.
 */
final class JGUrlCreator implements Parcelable.Creator<JGUrl> {
    JGUrlCreator() {
    }

    @Override
    public JGUrl createFromParcel(Parcel source) {
        return new JGUrl(source);
    }

    @Override
    public JGUrl[] newArray(int size) {
        return new JGUrl[size];
    }
}
