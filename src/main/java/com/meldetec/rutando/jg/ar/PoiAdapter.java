/*
 * Backs the AR item list with its own sorted copy of the markers and PanoItemView rows, keeping
 * every row it builds so they can be unbound later. Row clicks pass through one shared
 * PoiClickListener to the registered PoiSelectListener.
 */
package com.meldetec.rutando.jg.ar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.meldetec.library.extensions.augmented.ARItem;
import com.meldetec.rutando.jg.content2.Poi;
import com.meldetec.rutando.visita_siguenza.pano.PanoItemView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PoiAdapter extends BaseAdapter {

    public PoiAdapter(Context context) {
        this.context = context;
        this.items = null;
        recycledViews = new ArrayDeque<>();
    }

    /**
     * Returns the position of the first item whose Poi tag has this id, or -1 if none matches or
     * no items are set; untagged items are skipped but still counted, so positions match getItem.
     */
    int indexOfId(String poiId) {
        if (items != null) {
            int i = 0;
            for (ARItem item : items) {
                if (item.getTag() != null && ((Poi) item.getTag()).getId().equals(poiId)) {
                    return i;
                }
                i++;
            }
        }
        return -1;
    }

    /**
     * Unbinds before clearing, since the deque holds the only list of rows to unbind.
     */
    public void reset() {
        unbindViews();
        recycledViews.clear();
    }

    public interface PoiSelectListener {
        void onPoiClick(PoiAdapter adapter, ARItem selectedItem);
    }

    PoiSelectListener clickListener;

    public void setClickListener(PoiSelectListener listener) {
        this.clickListener = listener;
    }

    private View.OnClickListener itemClickListener = new PoiClickListener(this);

    private Context context;
    private ArrayList<ARItem> items;
    private ArrayDeque<PanoItemView> recycledViews;

    /**
     * Refills the adapter's own list, so sorting never reorders the caller's list, then sorts and
     * refreshes the view.
     */
    public void setItems(ArrayList<ARItem> items) {
        if (this.items != null) {
            this.items.clear();
            this.items.addAll(items);
        } else {
            this.items = new ArrayList<>(items);
        }
        Collections.sort(this.items, new PoiDistanceComparator(this));
        notifyDataSetChanged();
    }

    /**
     * Null when no items were ever set; untagged items are left out, so the result can be shorter
     * than getCount.
     */
    List<String> getIds() {
        if (items != null) {
            ArrayList<String> result = new ArrayList<>(items.size());
            for (ARItem item : items) {
                if (item.getTag() != null) {
                    result.add(((Poi) item.getTag()).getId());
                }
            }
            return result;
        }
        return null;
    }

    public void unbindViews() {
        for (PanoItemView recycledView : recycledViews) {
            recycledView.setOnClickListener(null);
            recycledView.setItem(null);
        }
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return items != null ? items.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View reusableView, ViewGroup viewGroup) {
        PanoItemView result = (PanoItemView) reusableView;
        if (result == null) {
            result = new PanoItemView(context);
            result.setOnClickListener(itemClickListener);
            // Only newly built rows are added, so each row appears once.
            recycledViews.add(result);
        }
        result.setItem((ARItem) getItem(i));
        return result;
    }
}
