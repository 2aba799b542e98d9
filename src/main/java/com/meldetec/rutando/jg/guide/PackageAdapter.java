/*
 * Lists content packages in a RecyclerView followed by one blank spacer row, and tracks a single
 * selected package whose row is shown in edit mode. The select method receives clicks from
 * PackageClickListener, refreshes the old and new rows, and reports the package to an
 * AdapterBinder. Only package holders are tracked, so releaseAll clears their items and leaves the
 * spacer alone.
 */
package com.meldetec.rutando.jg.guide;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.meldetec.rutando.intro.AdapterBinder;
import com.meldetec.rutando.jg.content.ContentPack;
import com.meldetec.rutando.visita_siguenza.R;
import com.meldetec.rutando.visita_siguenza.cards.TitleViewHolder;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Adapter for ContentPack items
 */
class PackageAdapter extends RecyclerView.Adapter<TitleViewHolder> {

    private View.OnClickListener clickListener = new PackageClickListener(this);

    private ArrayList<ContentPack> packages;

    /**
     * Index of the selected package, or -1 when none.
     */
    private int selectedPos;
    private ArrayDeque<TitleViewHolder> holders;

    private AdapterBinder selectListener;

    PackageAdapter(ArrayList<ContentPack> entries) {
        // A non-null list is used by reference, so later changes by the caller affect this
        // adapter.
        packages = (entries == null? new ArrayList<ContentPack>(0) : entries);
        selectedPos = -1;
        holders = new ArrayDeque<>();
    }

    private void releaseHolders() {
        for (TitleViewHolder h : holders) {
            h.clearItem();
        }
    }

    private void refreshItem(int position) {
        // Ignores -1 and the spacer position, so refreshing the previous selection does nothing
        // when nothing was selected.
        if (position >= 0 && position < packages.size()) {
            notifyItemChanged(position);
        }
    }

    @Override
    public int getItemCount() {
        // One extra blank item after the packages
        return packages.size() + 1;
    }

    @Override
    public long getItemId(int position) {
        // The spacer row gets id 0.
        return position < packages.size()? packages.get(position).getId() : 0;
    }

    public void setSelectListener(AdapterBinder listener) {
        selectListener = listener;
    }

    @Override
    public void onBindViewHolder(TitleViewHolder h, int p) {
        // The spacer row is not bound; its holder only wraps a plain view.
        if (p < packages.size()) {
            h.itemView.setTag(p);
            h.bindItem(packages.get(p));
            h.setEditMode(selectedPos == p);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return position < packages.size() ? 0 : 1;
    }

    @Override
    public TitleViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        TitleViewHolder holder;
        // View type 0 comes from getItemViewType for package positions.
        if (i == 0) {    // Package
            holder = new TitleViewHolder(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.jgview_02_guide_package_item_view, parent, false));
            holders.add(holder);
            holder.itemView.setOnClickListener(clickListener);
        } else {    // Empty item
            Context c = parent.getContext();
            View v = new View(parent.getContext());
            // Example: a 1080 px wide list, a 300 px package width and 12 px padding give a spacer
            // 768 px wide and 1 px high. The width is taken from the parent when the spacer is
            // created.
            int width = Math.round(parent.getWidth()
                    - c.getResources().getDimension(R.dimen.view_02_package_view_width)
                    - c.getResources().getDimension(R.dimen.view_padding_12));
            v.setLayoutParams(new RelativeLayout.LayoutParams(width, 1));
            holder = new TitleViewHolder(v);
        }
        return holder;
    }

    /**
     * Linear search by package id; it returns -1 when no package matches, including when the list
     * is empty.
     */
    public int findPosition(int id) {
        for (int i = 0; i < packages.size(); i++) {
            if (packages.get(i).getId() == id)
                return i;
        }
        return -1;
    }

    void releaseAll() {
        releaseHolders();
        holders.clear();
    }

    void select(int i) {
        if (selectedPos != i) {
            // Both the old and the new row are redrawn, so only the new one shows edit mode.
            refreshItem(selectedPos);
            selectedPos = i;
            refreshItem(selectedPos);
        }

        // The listener is called even when the same position is selected again, but never while
        // the selection is -1.
        if (selectListener != null && selectedPos >= 0) {
            selectListener.onPackageSelected(
                    this, packages.get(selectedPos), selectedPos);
        }
    }
}
