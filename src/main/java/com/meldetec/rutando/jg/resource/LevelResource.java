/*
 * Parses zoom levels, where each level is a polyline whose points are indices into a track point
 * list supplied beforehand. The caller must call setPoints before each parse, because onUnload
 * clears the list. The sorted levels go into a LevelSnapshot for the resource cache, and
 * restoreFrom hands back that same list on a cache hit.
 */
package com.meldetec.rutando.jg.resource;

import com.meldetec.library.extensions.XmlAttributes;
import com.meldetec.library.extensions.map.render.Polyline;
import com.meldetec.library.extensions.map.render.TrackPoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LevelResource extends XmlResourceBase
{
  private ArrayList<Polyline> levels;
  private ArrayList<TrackPoint> points;

  public LevelResource(ResourceKey key, boolean keepCached)
  {
    super(key, keepCached);
  }

  @Override
  protected void restoreFrom(ResourceCache.CacheEntry snap)
  {
    LevelSnapshot snapshot = (LevelSnapshot)snap;
    levels = snapshot.levels;
  }

  /**
   * The list is kept as a reference, and parseDocument resolves every "pt" index against it.
   */
  public void setPoints(ArrayList<TrackPoint> filter)
  {
    points = filter;
  }

  @Override
  protected void onUnload(boolean keepCached)
  {
    levels = null;
    points = null;
  }

  @Override
  public boolean parseDocument(XmlPullParser parser)
  {
    // Fails early rather than on the first index lookup inside the loop.
    if (points==null)
      throw new NullPointerException("points == null");

    try
    {
      if (parser.nextTag() != XmlPullParser.START_TAG)
      {
        return false;
      }
      else
      {
        levels = new ArrayList<Polyline>();
        XmlAttributes atts = new XmlAttributes(parser);

        while (atts.seekTag("niv", false))
        {
          // Zoom defaults to 0 and the second argument, taken from "nver", defaults to 128 when
          // the attribute is absent.
          Polyline info = new Polyline(atts.getInt("zoom", 0), atts.getInt("nver", 128));

          while (atts.seekTag("pt", false))
          {
            // An index outside the list throws IndexOutOfBoundsException, which the catch below
            // does not handle, so it reaches the caller.
            info.addPoint(points.get(atts.getInt("i", 0)));
            atts.skip();
          }
          // Trims the point list because the finished level is only read from here on and then
          // cached.
          info.getPoints().trimToSize();
          levels.add(info);
          atts.skip();
        }
        // Orders the levels by Polyline's natural ordering, so getLevels returns them in that
        // order whatever order the file used.
        Collections.sort(levels);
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
    return (levels!=null) ? new LevelSnapshot(levels) : null;
  }

  public ArrayList<Polyline> getLevels()
  {
    return levels;
  }

  private static class LevelSnapshot extends ResourceCache.CacheEntry
  {
    private ArrayList<Polyline> levels;
    private boolean loaded;
    private int size;

    LevelSnapshot(ArrayList<Polyline> info)
    {
      levels = info;
      loaded = false;
      size = 0;

      // The estimate is 8 bytes per point plus 32 per level, so two levels of 10 and 5 points give
      // 112 + 72 = 184.
      for (Polyline level : levels)
        size += level.size()*8+32;
    }

    @Override
    protected void release()
    {
      levels = null;
    }

    @Override
    protected void setLoaded(boolean state)
    {
      loaded = state;
    }

    @Override
    protected int sizeBytes()
    {
      return size;
    }

    @Override
    protected boolean isLoaded()
    {
      return loaded;
    }
  }
}
