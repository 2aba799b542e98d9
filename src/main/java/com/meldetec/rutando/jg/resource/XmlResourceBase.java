/*
 * Base class for resources stored as XML, turning the inherited byte array or file into a pull
 * parser that is handed to the subclass's parseDocument. The flag records whether parsing
 * succeeded, and an XML or I/O failure sets it to false instead of throwing.
 */
package com.meldetec.rutando.jg.resource;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class XmlResourceBase extends CachedResource
{
  private boolean loaded = false;

  public XmlResourceBase(ResourceKey key, boolean keepCached)
  {
    super(key, keepCached);
  }

  private void parseStream(InputStream stream)
  {
    XmlPullParser parser;

    try
    {
      parser = Xml.newPullParser();
      // With namespace processing off, tag names such as "pt" or "niv" are matched exactly as
      // written.
      parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
      // A null encoding lets the parser detect the encoding from the document itself.
      parser.setInput(stream, null);
      loaded = parseDocument(parser);
    }
    catch (XmlPullParserException e)
    {
      loaded = false;
    }
  }

  public abstract boolean parseDocument(XmlPullParser parser);

  @Override
  protected void decodeBytes()
  {
    parseStream(new ByteArrayInputStream(data));
    // Drops the raw bytes once parsed, so only the subclass's parsed objects stay in memory.
    data = null;
  }

  @Override
  protected void decodeFile()
  {
    try
    {
      FileInputStream is = new FileInputStream(file);
      parseStream(is);
      // If opening or closing the file throws an IOException, the flag ends up false even when
      // parsing itself succeeded.
      is.close();
    }
    catch (IOException e)
    {
      loaded = false;
    }
  }
}
