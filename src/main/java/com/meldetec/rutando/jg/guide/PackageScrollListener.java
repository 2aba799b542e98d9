package com.meldetec.rutando.jg.guide;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * When scrolling stops, selects the first visible package,
 * or the next one if the first is scrolled more than half out of view.
 */
class PackageScrollListener extends RecyclerView.OnScrollListener {

    final GuideFragmentBase owner;

    PackageScrollListener(GuideFragmentBase fragment) {
        owner = fragment;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // 0 is SCROLL_STATE_IDLE, so the selection is settled only after scrolling stops.
        if (newState == 0) {
            int firstVisible, selectedPos;
            firstVisible = selectedPos = owner.packageLayoutManager.findFirstVisibleItemPosition();
            RecyclerView.ViewHolder holder;

            // Find the holder for the first visible item
            holder = recyclerView.findViewHolderForLayoutPosition(firstVisible);

            // Advancing is skipped when the first visible item is the trailing blank one.
            if (holder != null && recyclerView.getAdapter() != null &&
                    firstVisible < recyclerView.getAdapter().getItemCount() - 1) {
                // Check if the scroll position is more than half the item
                View itemView = holder.itemView;
                // getLeft goes negative as the item leaves the left edge. Left -130 on a 200 px
                // item means 0.65 is hidden, so the next item is selected.
                if (-(float)itemView.getLeft() / itemView.getWidth() > 0.5) {
                    selectedPos++;
                }
            }

            if (owner.packageList.getAdapter() != null) {
                ((PackageAdapter)owner.packageList.getAdapter()).select(selectedPos);
            }
        }
    }
}
