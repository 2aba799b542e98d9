/*
 * Adapter that fills a ListView with SearchEntry rows. Each row is a LinkItemView that shares one
 * click listener, which forwards the clicked entry to the OnLinkClickListener. Every row the
 * adapter creates is kept in recycledViews so that resetViews can unbind it and clearViews can
 * also forget it.
 */
package com.meldetec.rutando.visita_siguenza.fragment.links;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.meldetec.rutando.jg.content2.SearchEntry;

import java.util.ArrayDeque;
import java.util.ArrayList;

public class LinkAdapter extends BaseAdapter
{
    private Context context;
    OnLinkClickListener listener;

    private ArrayList<SearchEntry> items;

    /**
     * Rows are only added here when created and removed only by clearViews, so the deque holds
     * every row made since the last clear.
     */
    private ArrayDeque<LinkItemView> recycledViews;

    private View.OnClickListener clickListener = new LinkItemClickListener(this);

    public LinkAdapter(ArrayList<SearchEntry> items,Context context) {
        this.context = context;
        this.items = items;
        recycledViews = new ArrayDeque<>();
    }

    public void clearViews() {
        resetViews();
        recycledViews.clear();
    }

    public void setListener(OnLinkClickListener newListener) {
        this.listener = newListener;
    }
    public void resetViews() {
        // Rows are unbound but kept, so they can still be reused after this call.
        for(LinkItemView itemView : recycledViews) {
            itemView.setOnClickListener(null);
            itemView.setItem(null);
        }
    }

    @Override
    public int getCount() {
        // A null list is treated as empty.
        return (this.items != null) ? this.items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return (this.items != null) ? this.items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A reused row keeps its click listener; only its bound entry changes.
        LinkItemView tmp = (LinkItemView) convertView;
        if (tmp == null) {
            tmp = new LinkItemView(this.context);
            tmp.setOnClickListener(clickListener);
            recycledViews.add(tmp);
        }

        SearchEntry item = (SearchEntry) getItem(position);
        tmp.setItem(item);

        return tmp;
    }

    public interface OnLinkClickListener {
        public void onLinkClick(LinkAdapter adapter, SearchEntry item);
    }

}
