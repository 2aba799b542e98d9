/*
 * Loads a text resource from raw bytes or a file and stores it either as a plain String or as HTML
 * converted with Html.fromHtml. The format must be set through setFormat before decoding. Format 0
 * keeps the plain text, and any other format wraps each line in a paragraph tag. Only formats 1
 * and 2 are turned into styled text. The result and its format are cached in a TextSnapshot, whose
 * size estimate depends on which of the two types it holds.
 */
package com.meldetec.rutando.jg.resource;

import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class TextResource extends CachedResource
{
  private Object content = null;
  private int format = 0;

  public TextResource(ResourceKey key, boolean keepCached)
  {
    super(key, keepCached);
  }

  /**
   * Carriage returns are removed first, so "a\r\nb" becomes "<p>a</p><p>b</p>".
   */
  private String wrapParagraphs(String text)
  {
    String[] rows = text.replace("\r", "").split("\n");
    StringBuilder rams = new StringBuilder(text.length());

    for (String row : rows)
    {
      rams.append("<p>");
      rams.append(row);
      rams.append("</p>");
    }
    return rams.toString();
  }

  private void setContent(String pure)
  {
    // Other non-zero formats are wrapped in paragraph tags but stay a plain String with the tags
    // visible.
    content = (format==1 || format==2) ? Html.fromHtml(pure) : pure;
  }

  private String readText()
  {
    // From API level 19 on, the StandardCharsets constant is used, which cannot throw, and older
    // levels look up the charset by name.
    if (Build.VERSION.SDK_INT>=19)
      return new String(data, StandardCharsets.UTF_8);
    else
      try
      {
        return new String(data, "utf-8");
      }
      catch (UnsupportedEncodingException e)
      {
        // On failure the content becomes null, because setContent and wrapParagraphs then receive
        // null.
        Log.e("vSiguenza", "cannot convert BDResourceText, "+ super.describe());
        return null;
      }
  }

  @Override
  protected void restoreFrom(ResourceCache.CacheEntry snap)
  {
    TextSnapshot snapshot = (TextSnapshot)snap;

    content = snapshot.value;
    format = snapshot.format;
  }

  @Override
  protected void onUnload(boolean keepCached)
  {
    content = null;
  }

  @Override
  protected ResourceCache.CacheEntry createCacheEntry()
  {
    return (content!=null) ? new TextSnapshot(content, format) : null;
  }

  public void setFormat(int itemFormat)
  {
    format = itemFormat;
  }

  @Override
  protected void decodeBytes()
  {
    // The inherited bytes are dropped after decoding, so a second call has nothing to read.
    setContent((format==0) ? readText() : wrapParagraphs(readText()));
    data = null;
  }

  @Override
  protected void decodeFile()
  {
    final FileInputStream is;

    try
    {
      is = new FileInputStream(file);
    }
    catch (FileNotFoundException e)
    {
      // A missing file leaves no content, so createCacheEntry returns null.
      content = null;
      return;
    }

    StringBuilder sb = new StringBuilder();
    // No charset is given, so the reader uses the platform default, unlike decodeBytes, which
    // always uses UTF-8.
    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    String line;

    try
    {
      if (format==0) // text format
      {
        while ((line = reader.readLine()) != null)
        {
          sb.append(line).append("\n");
        }
      }
      else
      {
        while ((line = reader.readLine()) != null)
        {
          sb.append("<p>").append(line).append("</p>");
        }
      }
    }
    catch (IOException e)
    {
      // A read error keeps the lines read so far, and they still become the content below.
      Log.e("ResourceText", "Error reading from file, "+super.describe());
    }

    try
    {
      // The reader is closed before the stream it wraps, and each close failure is logged on its
      // own so that the content is still set.
      reader.close();
    }
    catch (IOException e)
    {
      Log.e("ResourceText", "Error closing reader, "+super.describe());
    }

    try
    {
      is.close();
    }
    catch (IOException e)
    {
      Log.e("ResourceText", "Error closing file, "+super.describe());
    }

    setContent(sb.toString());
  }

  private static class TextSnapshot extends ResourceCache.CacheEntry
  {
    private Object value;
    private boolean loaded;
    private int format;

    TextSnapshot(Object content, int itemFormat)
    {
      value = content;
      format = itemFormat;
    }

    @Override
    protected void release()
    {
      value = null;
    }

    @Override
    protected void setLoaded(boolean loadedState)
    {
      loaded = loadedState;
    }

    @Override
    protected int sizeBytes()
    {
      int size;

      if (format==1 || format==2)
        size = ((Spannable)value).length();
      else
        size = ((String)value).length();
      // Two bytes per character plus 40, so a 100-character text counts as 240 bytes.
      size *= 2;
      return size +40;
    }

    @Override
    protected boolean isLoaded()
    {
      return loaded;
    }
  }
}
