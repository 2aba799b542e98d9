/*
 * Gives each guide position two grid spans and every later position one span, based on the
 * fragment's guideCount.
 */
package com.meldetec.rutando.jg.guide;

import android.support.v7.widget.GridLayoutManager;

/**
 * GridLayoutManager span sizer
 */
class SpanSizeProvider extends GridLayoutManager.SpanSizeLookup {

    final GuideFragmentBase owner;

    SpanSizeProvider(GuideFragmentBase fragment) {
        owner = fragment;
    }

    @Override
    public int getSpanSize(int position) {
        return position < owner.guideCount ? 2 : 1;
    }
}
