/*
 * Parses a track's point list, plus three version numbers, from the root element of an XML
 * document. Each "pt" child becomes a TrackPoint built from its own attributes. A PathSnapshot
 * caches the points together with the version numbers, and restoreFrom copies all four back. The
 * version fields survive onUnload, and only the points are cleared.
 */
package com.meldetec.rutando.jg.resource;

import com.meldetec.library.extensions.XmlAttributes;
import com.meldetec.library.extensions.map.render.TrackPoint;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PathResource extends XmlResourceBase
{
  private ArrayList<TrackPoint> points;
  private float version, minVersion, maxVersion;

  public PathResource(ResourceKey key, boolean keepCached)
  {
    super(key, keepCached);
  }

  @Override
  protected void restoreFrom(ResourceCache.CacheEntry snap)
  {
    PathSnapshot snapshot = (PathSnapshot)snap;
    points = snapshot.points;
    version = snapshot.version;
    minVersion = snapshot.minVersion;
    maxVersion = snapshot.maxVersion;
  }

  @Override
  protected void onUnload(boolean keepCached)
  {
    points = null;
  }

  @Override
  public boolean parseDocument(XmlPullParser parser)
  {
    try
    {
      if (parser.nextTag() != XmlPullParser.START_TAG)
      {
        return false;
      }
      else
      {
        XmlAttributes atts = new XmlAttributes(parser);
        // The root's "nver" attribute only sizes the list up front; the actual count is however
        // many "pt" elements follow, and a missing attribute gives capacity 0.
        points = new ArrayList<TrackPoint>(atts.getInt("nver", 0));
        // Absent attributes fall back to version 1, minimum 0.5 and maximum 5.
        version = atts.getFloat("v", 1f);
        minVersion = atts.getFloat("minV", 0.5f);
        maxVersion = atts.getFloat("maxV", 5f);

        while (atts.seekTag("pt", false))
        {
          points.add(new TrackPoint(atts));
          atts.skip();
        }
        return true;
      }
    }
    catch (XmlPullParserException | IOException e)
    {
      return false;
    }
  }

  @Override
  protected ResourceCache.CacheEntry createCacheEntry()
  {
    // Without parsed points there is nothing worth caching, so the entry is null.
    return (points!=null) ? new PathSnapshot(points, version, minVersion, maxVersion) : null;
  }

  public float getVersion()
  {
    return version;
  }

  public float getMaxVersion()
  {
    return maxVersion;
  }

  public float getMinVersion()
  {
    return minVersion;
  }

  public ArrayList<TrackPoint> getPoints()
  {
    return points;
  }

  private static class PathSnapshot extends ResourceCache.CacheEntry
  {
    private ArrayList<TrackPoint> points;
    private float version, minVersion, maxVersion;
    private boolean loaded;

    PathSnapshot(ArrayList<TrackPoint> list, float value, float minValue, float maxValue)
    {
      points = list;
      version = value;
      maxVersion = maxValue;
      minVersion = minValue;
      loaded = false;
    }

    @Override
    protected void release()
    {
      points = null;
    }

    @Override
    protected void setLoaded(boolean state)
    {
      loaded = state;
    }

    @Override
    protected int sizeBytes()
    {
      // The estimate is 56 bytes per point plus 32, so 100 points give 5632, and a released
      // snapshot counts as 0.
      return (points!=null) ? points.size() * 56 + 32 : 0;
    }

    @Override
    protected boolean isLoaded()
    {
      return loaded;
    }
  }
}
