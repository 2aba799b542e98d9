/*
 * Loads an elevation profile from an XML document through ProfileChartView.readProfile and keeps
 * it in a cache snapshot between loads. On a cache hit, restoreFrom takes the profile back from
 * the snapshot instead of parsing. After onUnload, createCacheEntry yields null because no profile
 * remains.
 */
package com.meldetec.rutando.jg.resource;

import com.meldetec.library.extensions.ProfileChartView;
import com.meldetec.library.extensions.map.render.TrackPoint;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class DataResource extends XmlResourceBase
{
  private ProfileChartView.Profile data2;
  private ArrayList<TrackPoint> filters = null;

  public DataResource(ResourceKey key, boolean keepCached)
  {
    super(key, keepCached);
  }

  @Override
  protected void restoreFrom(ResourceCache.CacheEntry snap)
  {
    DataSnapshot snapshot = (DataSnapshot)snap;
    data2 = snapshot.profile;
  }

  @Override
  protected void onUnload(boolean keepCached)
  {
    data2 = null;
    filters = null;
  }

  @Override
  public boolean parseDocument(XmlPullParser parser)
  {
    // Always reports success, so a parse problem shows only in what readProfile returns, not as a
    // false result.
    data2 = (filters!=null) ? ProfileChartView.readProfile(parser, filters) :  ProfileChartView.readProfile(parser);
    return true;
  }

  @Override
  protected ResourceCache.CacheEntry createCacheEntry()
  {
    // With no profile, no cache entry is made, so nothing empty is stored.
    return (data2!=null) ? new DataSnapshot(data2) : null;
  }

  private static class DataSnapshot extends ResourceCache.CacheEntry
  {
    private ProfileChartView.Profile profile;
    private boolean loaded;

    DataSnapshot(ProfileChartView.Profile value)
    {
      profile = value;
      loaded = false;
    }

    @Override
    protected void release()
    {
      profile = null;
    }

    @Override
    protected void setLoaded(boolean state)
    {
      loaded = state;
    }

    @Override
    protected int sizeBytes()
    {
      // The size is the profile's own estimate, or 0 once release has dropped it.
      return (profile!=null) ? profile.memorySize() : 0;
    }

    @Override
    protected boolean isLoaded()
    {
      return loaded;
    }
  }
}
