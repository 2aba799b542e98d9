/*
 * Selects the package whose row was clicked, using the position stored in the view tag by
 * PackageAdapter.onBindViewHolder.
 */
package com.meldetec.rutando.jg.guide;

import android.view.View;

/**
 * OnClickListener for package items
 */
class PackageClickListener implements View.OnClickListener {

    final PackageAdapter owner;

    PackageClickListener(PackageAdapter adapter) {
        owner = adapter;
    }

    @Override
    public void onClick(View view) {
        owner.select((int)view.getTag());
    }
}
