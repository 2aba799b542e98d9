/*
 * Events that GuideLinkAdapter and its helpers report to their owner: a guide card opening or
 * closing, a route item action, and a link click.
 */
package com.meldetec.rutando.jg.guide;

import com.meldetec.rutando.jg.content.LinkItem;
import com.meldetec.rutando.jg.content2.RouteItem;

/**
 * Item actions triggered from item views
 */
interface GuideListCallback {
    void onGuideStateChanged(GuideLinkAdapter adapter, int selectedId, boolean open);
    void onGuideItemAction(GuideLinkAdapter adapter, RouteItem selectedItem, int actionId);
    void onLinkItemAction(GuideLinkAdapter adapter, LinkItem selectedItem, int actionId);
}
