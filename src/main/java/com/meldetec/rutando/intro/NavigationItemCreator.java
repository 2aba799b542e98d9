/*
 * Parcelable creator that rebuilds NavigationItem objects from a Parcel through their Parcel
 * constructor and allocates typed arrays of them.
 */
package com.meldetec.rutando.intro;

import android.os.Parcel;
import android.os.Parcelable;

final class NavigationItemCreator implements Parcelable.Creator<JGMainActivity.NavigationItem> {
    NavigationItemCreator() {
    }

    @Override
    public JGMainActivity.NavigationItem createFromParcel(Parcel source) {
        return new JGMainActivity.NavigationItem(source);
    }

    @Override
    public JGMainActivity.NavigationItem[] newArray(int size) {
        return new JGMainActivity.NavigationItem[size];
    }
}
