/*
 * Receives changes on a RouteItem layer: a changed index range, and each GuideDownload added,
 * updated or removed.
 */
package com.meldetec.rutando.jg.content2;

import com.meldetec.rutando.jg.download.guide.GuideDownload;

public interface PoiListener
{
  public abstract void onRangeChanged(RouteItem poiLayer, int firstIndex, int lastIndex);

  public abstract void onItemAdded(RouteItem poiLayer, GuideDownload item, int index);
  public abstract void onItemUpdated(RouteItem poiLayer, GuideDownload item, int progressId, int guideId);

  public abstract void onItemRemoved(RouteItem poiLayer, GuideDownload item, int index);
}
