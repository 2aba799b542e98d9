/*
 * Binds each Option to an OptionItemView, reusing a recycled view when the ListView supplies one.
 */
package com.meldetec.rutando.visita_siguenza.gps;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class OptionAdapter extends OptionAdapterBase {
    OptionAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View recycledView, ViewGroup parent) {
        OptionItemView view = (OptionItemView) recycledView;
        if (view == null) {
            view = new OptionItemView(this.context);
            // The click listener is set only on newly created views, because recycled views
            // already carry it.
            view.setOnClickListener(itemClickListener);
        }
        // The tag and the item are set on every bind, because a recycled view may have shown
        // another row.
        view.setTag(position);
        view.setItem((Option) getItem(position));
        return view;
    }
}
