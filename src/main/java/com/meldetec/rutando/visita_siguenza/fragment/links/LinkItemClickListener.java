/*
 * Row click handler shared by all LinkAdapter rows. It reads the SearchEntry bound to the clicked
 * LinkItemView and passes it, with the adapter, to the listener the adapter holds at click time.
 */
package com.meldetec.rutando.visita_siguenza.fragment.links;

import android.view.View;

class LinkItemClickListener implements View.OnClickListener {
    final LinkAdapter adapter;

    LinkItemClickListener(LinkAdapter adapter) {
        this.adapter=adapter;
    }

    @Override
    public void onClick(View view) {
        // The listener is read on every click, so a setListener call after rows exist still takes
        // effect.
        if (view != null && this.adapter.listener != null) {
            this.adapter.listener.onLinkClick(this.adapter, ((LinkItemView)view).getItem());
        }
    }
}
