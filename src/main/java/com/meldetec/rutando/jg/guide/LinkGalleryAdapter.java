/*
 * Supplies link items to a gallery, inflating one view per item and reusing convert views through
 * the holder stored under TAG_VIEW_HOLDER. Each bound view also carries its position as a plain
 * tag, which GalleryClickListener reads to report the clicked item. New holders are kept in a
 * deque so that releaseAll can recycle them all.
 */
package com.meldetec.rutando.jg.guide;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldetec.library.extensions.gallery.GalleryAdapter;
import com.meldetec.rutando.intro.GalleryPageChangeListener;
import com.meldetec.rutando.jg.content.LinkItem;
import com.meldetec.rutando.visita_siguenza.R;
import com.meldetec.rutando.visita_siguenza.cards.LinkViewHolder;

import java.util.ArrayDeque;
import java.util.List;

/**
 * An extension class for Gallery. Keeps track of ViewHolder objects.
 */
class LinkGalleryAdapter extends GalleryAdapter {

    private View.OnClickListener clickListener;
    private ArrayDeque<LinkViewHolder> holders;

    /**
     * Called from GalleryClickListener; clicks are ignored while it is null.
     */
    GalleryPageChangeListener listener;

    private List<LinkItem> items;

    LinkGalleryAdapter(List<LinkItem> entries) {
        super();
        this.clickListener = new GalleryClickListener(this);
        this.holders = new ArrayDeque<>();
        // The list is kept by reference, not copied, so the caller's changes show up directly in
        // getCount and getItem.
        this.items = entries;
    }

    private void bindItem(LinkViewHolder holder, int position) {
        holder.itemView.setTag(position);
        holder.setItem((LinkItem) getItem(position));
    }

    private void releaseHolders() {
        for (LinkViewHolder h : holders) {
            h.recycle();
        }
    }

    public void setListener(GalleryPageChangeListener l) {
        listener = l;
    }

    void releaseAll() {
        releaseHolders();
        holders.clear();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Item ids come from the LinkItem ids rather than from positions.
        return items.get(i).getId();
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        LinkViewHolder holder;
        View returnView;
        // A new view gets a new holder, which is tracked for releaseAll and given the shared click
        // listener once; a reused view returns the holder stored in it.
        if (convertView == null) {
            convertView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.jgview_02_link_gallery_item_view, viewGroup, false);

            holder = new LinkViewHolder(convertView);
            holders.add(holder);
            // The holder is stored under a keyed tag, so it does not clash with the plain position
            // tag set in bindItem.
            convertView.setTag(R.id.TAG_VIEW_HOLDER, holder);

            holder.itemView.setOnClickListener(clickListener);
        } else {
            holder = (LinkViewHolder) convertView.getTag(R.id.TAG_VIEW_HOLDER);
        }
        // Binding runs for both new and reused views, so the position tag always matches i.
        bindItem(holder, i);
        returnView = convertView;
        return returnView;
    }
}
