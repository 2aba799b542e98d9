package com.meldetec.rutando.intro.JGGallery;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds ImageItem objects from a Parcel; newArray returns an array of nulls of the requested
 * size.
 */
final class ImageItemCreator implements Parcelable.Creator<ImageItem> {
    ImageItemCreator() {
    }

    @Override
    public ImageItem createFromParcel(Parcel source) {
        return new ImageItem(source);
    }

    @Override
    public ImageItem[] newArray(int size) {
        return new ImageItem[size];
    }
}
