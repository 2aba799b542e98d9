/*
 * List adapter base that keeps its own copy of the options and a selection listener, which
 * ItemClickListener calls on row taps. Subclasses supply getView.
 */
package com.meldetec.rutando.visita_siguenza.gps;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;

import com.meldetec.rutando.intro.GalleryPageChangeListener;

import java.util.ArrayList;
import java.util.Collection;

abstract class OptionAdapterBase extends BaseAdapter {
    View.OnClickListener itemClickListener = new ItemClickListener(this);

    protected Context context;
    private ArrayList<Option> options;
    protected GalleryPageChangeListener selectionListener;

    OptionAdapterBase(Context context) {
        this.context = context;
        // Created once here, so the list is never null for the later checks.
        this.options = new ArrayList<>();
        this.selectionListener = null;
    }

    public void setSelectionListener(GalleryPageChangeListener listener) {
        this.selectionListener = listener;
    }

    /**
     * Copies the items, so later changes to the caller's collection do not reach the list; a null
     * collection leaves the list empty. notifyDataSetChanged then makes the ListView redraw.
     */
    public void setOptions(Collection<Option> items) {
        this.options.clear();
        if (items != null) {
            this.options.addAll(items);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (this.options != null ? this.options.size() : 0);
    }

    @Override
    public Object getItem(int position) {
        return (this.options != null ? this.options.get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the option's own id, not its position.
        return (this.options != null ? this.options.get(position).getOptionId() : 0);
    }
}
