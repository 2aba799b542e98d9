/*
 * Parses a flat list of waypoints, one per "pt" element under the root, and keeps them only while
 * loaded. The constructor always passes false for keepCached, createCacheEntry returns null and
 * restoreFrom does nothing, so each load parses the document again.
 */
package com.meldetec.rutando.jg.resource;

import com.meldetec.library.extensions.XmlAttributes;
import com.meldetec.rutando.jg.content2.Waypoint;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PlaceResource extends XmlResourceBase
{
  private ArrayList<Waypoint> places;

  public PlaceResource(ResourceKey key)
  {
    super(key, false);
  }

  @Override
  protected void restoreFrom(ResourceCache.CacheEntry snap)
  {
    //no caching supported here
  }

  @Override
  protected void onUnload(boolean keepCached)
  {
    places = null;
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
        // A fresh list on every parse means a reload replaces earlier places instead of adding to
        // them.
        places = new ArrayList<Waypoint>();
        while (atts.seekTag("pt", false))
        {
          places.add(new Waypoint(atts));
          atts.skip();
        }
        return true;
      }
    }
    catch (XmlPullParserException | IOException e)
    {
      // A read or XML error leaves places with whatever was added before the failure, while the
      // result reports false.
      return false;
    }
  }

  @Override
  protected ResourceCache.CacheEntry createCacheEntry()
  {
    //no caching supported here
    return null;
  }

  public ArrayList<Waypoint> getPlaces()
  {
    return places;
  }
}
