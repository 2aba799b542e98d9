/*
 * Supplies an empty onItemRemoved so that PoiListener subclasses need not implement that callback.
 */
package com.meldetec.rutando.jg.content2;

import com.meldetec.rutando.jg.download.guide.GuideDownload;

public abstract class BaseListener implements PoiListener {
    @Override
    public void onItemRemoved(RouteItem i, GuideDownload download, int position) {}
}
