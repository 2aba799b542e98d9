/*
 * Republishes the library's generated R.styleable arrays and gallery attribute indices as
 * constants of this class, so other code can read them through Styleable.
 */
package com.meldetec.library.extensions;

/**
 * The library's declare-styleable arrays (res/values/lib_attrs.xml) and the indices of the
 * gallery attributes in theirs.
 */
public final class Styleable {
    public static final int[] customFont = R.styleable.customFont;
    public static final int[] customAndroidFont = R.styleable.customAndroidFont;
    public static final int[] htmlText = R.styleable.htmlText;

    public static final int[] galleryAttr = R.styleable.galleryAttr;
    /**
     * Each index is that attribute's position in galleryAttr, for reading a TypedArray obtained
     * with that array.
     */
    public static final int galleryAttr_circular = R.styleable.galleryAttr_circular;
    public static final int galleryAttr_changeThreshold = R.styleable.galleryAttr_changeThreshold;
    public static final int galleryAttr_cancelSlideShowOnTouch = R.styleable.galleryAttr_cancelSlideShowOnTouch;
    public static final int galleryAttr_slideShowInterval = R.styleable.galleryAttr_slideShowInterval;
    public static final int galleryAttr_autoStartSlideShow = R.styleable.galleryAttr_autoStartSlideShow;
}
