/*
 * Turns a resource's UTF-8 blob or external file into an HTML string and caches the text with an
 * estimated size. During decoding, the shared templateValue is spliced in place of a template
 * marker. decodeBytes drops the raw bytes once the string is built.
 */
package com.meldetec.rutando.jg.resource;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class HtmlResource extends CachedResource{

    /**
     * Shared by every HtmlResource, and null turns templating off. A change affects only resources
     * decoded after it.
     */
    public static String templateValue;
    private String html = null;

    public HtmlResource(ResourceKey value, boolean cacheable) {
        super(value, cacheable);
    }

    private String applyTemplate(String source) {
        if (templateValue == null)
            return source;
        // Only the first marker is replaced. 15 is the marker's length, so the text resumes right
        // after it.
        int ti = source.indexOf("<!--template-->");
        if(ti < 0)
            return source;

        return source.substring(0, ti) + templateValue + source.substring(ti + 15);
    }

    private String decodeText() {
        String html = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) // if after android 4.4 there is support for chartsets api
            html = new String(data, StandardCharsets.UTF_8);
        else
            try {
                html = new String(data, "utf-8");
            } catch (UnsupportedEncodingException e) {
                // On failure html stays null.
                Log.e("vSiguenza", "cannot convert BDResourceHTML, " + super.describe());
            }
        return html;
    }

    @Override
    protected void restoreFrom(ResourceCache.CacheEntry data) {
        this.html = ((HtmlEntry) data).html;
    }

    @Override
    protected void onUnload(boolean freeData) {
        this.html = null;
    }

    @Override
    protected ResourceCache.CacheEntry createCacheEntry() {
        return this.html != null? new HtmlEntry(this.html): null;
    }

    @Override
    protected void decodeBytes() {
        html = applyTemplate(decodeText());
        data = null;
    }

    @Override
    protected void decodeFile() {
        // A missing file returns quietly and leaves html as it was.
        FileInputStream fis;
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            return;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                // The template is applied line by line, so a marker split across lines is not
                // replaced. A newline follows every line, including the last.
                sb.append(applyTemplate(line));
                sb.append("\n");
            }

        } catch (IOException e) {
            // After a read error, the lines gathered so far still become html below.
            Log.e("ResourceHTML", "Error reading from file, " + super.describe());
        }
        try {
            reader.close();
        } catch (IOException e) {
            Log.e("ResourceHTML", "Error closing reader, " + super.describe());
        }
        try {
            fis.close();
        } catch (IOException e) {
            Log.e("ResourceHTML", "Error closing file, " + super.describe());
        }
        html = sb.toString();

    }

    public String getHtml() {
        return html;
    }

    private static class HtmlEntry extends ResourceCache.CacheEntry {
        private boolean loaded;
        private String html;

        HtmlEntry(String html) {
            this.html = html;
            this.loaded = false;
        }

        @Override
        protected void release() {
            html = null;
        }

        @Override
        protected void setLoaded(boolean data) {
            this.loaded = data;
        }

        @Override
        protected int sizeBytes() {
            // Estimates two bytes per char plus 40 bytes of overhead; for example, 100 chars weigh
            // 240.
            return html.length() * 2 +  40;
        }

        @Override
        protected boolean isLoaded() {
            return loaded;
        }
    }
}
