package com.meldetec.rutando.visita_siguenza.poi;

import android.widget.SearchView;

/**
 * Feeds each change of the search text into the adapter's filter, which matches it word by word,
 * and drops focus on submit; both callbacks return true to mark the event as handled.
 */
class SearchQueryListener implements SearchView.OnQueryTextListener {

    final POIListFragment owner;

    SearchQueryListener(POIListFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onQueryTextChange(String query) {

        if (this.owner.adapter != null) {
            this.owner.adapter.getFilter().filter(query);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {

        this.owner.searchView.clearFocus();
        return true;
    }
}
