/*
 * Shows guide cards followed by link rows in one RecyclerView. Positions below guideCount map to
 * guideItems, and the rest map to linkItems shifted by guideCount. Each bound view stores its
 * position in its tag, which GuideItemHandler and LinkClickListener read back to find the item and
 * call the GuideListCallback. Every created holder is kept so that releaseAll can recycle them
 * together.
 */
package com.meldetec.rutando.jg.guide;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldetec.rutando.intro.Global.BaseViewHolder;
import com.meldetec.rutando.jg.content.LinkItem;
import com.meldetec.rutando.jg.content2.RouteItem;
import com.meldetec.rutando.visita_siguenza.R;
import com.meldetec.rutando.visita_siguenza.cards.GuideCardHolder;
import com.meldetec.rutando.visita_siguenza.cards.LinkViewHolder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for RouteItems and LinkItems.
 *
 * This class also provides a listener for the RouteItems held in the data set.
 */
public class GuideLinkAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    private GuideItemCallback guideStateListener;
    private View.OnClickListener guideClickListener;

    ArrayList<RouteItem> guideItems;
    ArrayList<LinkItem> linkItems;

    /**
     * This is cached from guideItems in setData and used as the boundary between card rows and
     * link rows.
     */
    int guideCount;
    /**
     * Position of the open guide card, or -1 when none; setData resets it and GuideItemHandler
     * keeps it up to date.
     */
    int selectedGuide;

    /**
     * Holds every holder created since the last releaseAll, whether or not it is currently
     * attached.
     */
    private ArrayDeque<BaseViewHolder> holders;

    GuideListCallback listener;

    public GuideLinkAdapter(ArrayList<RouteItem> routeItems, List<LinkItem> linkItems) {
        guideStateListener = new GuideItemHandler(this);
        guideClickListener = new LinkClickListener(this);
        // setData copies both lists, so later changes to the caller's lists do not reach the
        // adapter.
        setData(routeItems, linkItems);
        holders = new ArrayDeque<>();
    }

    private void releaseHolders() {
        for (BaseViewHolder h : holders) {
            h.recycle();
        }
    }

    @Override
    public int getItemCount() {
        // Example: 3 guides and 2 links give 5 rows, with the links at positions 3 and 4.
        return guideCount + linkItems.size();
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {

        switch (getItemViewType(position)) {
            case 0:
                GuideCardHolder holder1 = (GuideCardHolder) holder;
                holder1.itemView.setTag(position);
                holder1.bind(guideItems.get(position));
                // The open state is set on every bind, so a reused holder never keeps another
                // card's state.
                holder1.setOpen(selectedGuide == position, false);
                break;

            case 1:
                LinkViewHolder holder2 = (LinkViewHolder) holder;
                holder2.itemView.setTag(position);
                // Example: with guideCount 3, position 3 maps to the first link.
                holder2.setItem(linkItems.get(position - guideCount));
                break;
        }
    }

    public void setListener(GuideListCallback observer) {
        listener = observer;
    }

    void setData(ArrayList<RouteItem> g, List<LinkItem> p) {
        // A null list becomes an empty one, and guideCount is taken from the copy so that item
        // types and link offsets agree with it.
        this.guideItems = (g != null? new ArrayList<>(g) : new ArrayList<RouteItem>(0));
        this.guideCount = guideItems.size();
        this.linkItems = (p != null? new ArrayList<>(p) : new ArrayList<LinkItem>(0));
        // Clearing the selection here prevents an old position from opening a different card in
        // the new data.
        this.selectedGuide = -1;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) { return position < guideCount ? 0 : 1; }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int id) {
        BaseViewHolder h;
        switch(id) {
            // Any view type other than 0 falls through to the link layout.
            default:
            case 1:
                h = new LinkViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.jgview_02_link_list_item_view, parent, false));
                ((LinkViewHolder)h).itemView.setOnClickListener(guideClickListener);
                break;

            case 0:
                h = new GuideCardHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.jgview_02_guide_item_view, parent, false));
                ((GuideCardHolder)h).setListener(guideStateListener);
        }
        // Tracked so that releaseAll can recycle it later.
        holders.add(h);
        return h;
    }

    /**
     * Recycles all tracked holders and forgets them; holders created afterwards are tracked anew.
     */
    void releaseAll() {
        releaseHolders();
        holders.clear();
    }
}
