/*
 * Rebuilds a JGDatabase.JGDatabaseParcelable from a Parcel through its Parcel constructor, and
 * allocates typed arrays of it for the Parcelable machinery.
 */
package com.meldetec.library.extensions.database;

import android.os.Parcel;
import android.os.Parcelable;

final class JGDatabaseParcelableCreator implements Parcelable.Creator<JGDatabase.JGDatabaseParcelable> {
    JGDatabaseParcelableCreator() {
    }

    @Override
    public JGDatabase.JGDatabaseParcelable createFromParcel(Parcel source) {
        return new JGDatabase.JGDatabaseParcelable(source);
    }

    @Override
    public JGDatabase.JGDatabaseParcelable[] newArray(int size) {
        return new JGDatabase.JGDatabaseParcelable[size];
    }
}
