/*
 * Forwards a click on a link row to the adapter's GuideListCallback. It maps the tag position to
 * linkItems by subtracting guideCount and passes the raw position as the action id.
 */
package com.meldetec.rutando.jg.guide;

import android.view.View;

/**
 * OnClickListener for Link items.
 */
 class LinkClickListener implements View.OnClickListener {

    final GuideLinkAdapter owner;

    LinkClickListener(GuideLinkAdapter adapter) {
        owner = adapter;
    }

    @Override
    public void onClick(View view) {
        if (owner.listener != null) {
            int pos = (int)view.getTag();
            owner.listener.onLinkItemAction(
                    owner, owner.linkItems.get(pos - owner.guideCount), pos);
        }
    }
}
