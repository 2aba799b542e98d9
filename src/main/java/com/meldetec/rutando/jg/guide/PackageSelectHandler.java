/*
 * Handles a package selection by scrolling the package list so that the chosen package sits at its
 * start with offset 0. It then tells the fragment to switch to that package's content.
 */
package com.meldetec.rutando.jg.guide;

import android.support.v7.widget.RecyclerView;

import com.meldetec.rutando.intro.AdapterBinder;
import com.meldetec.rutando.jg.content.ContentPack;

/**
 * AdapterBinder implementation for package selection
 */
class PackageSelectHandler implements AdapterBinder {

    final GuideFragmentBase owner;

    PackageSelectHandler(GuideFragmentBase fragment) {
        owner = fragment;
    }

    @Override
    public void onPackageSelected(RecyclerView.Adapter packageAdapter, Object item, int position) {
        owner.packageLayoutManager.scrollToPositionWithOffset(position, 0);
        // The item is cast to ContentPack; PackageAdapter.select passes the package at the
        // selected position.
        owner.switchPackage((ContentPack) item);
    }
}
