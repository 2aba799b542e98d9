/*
 * Reads an XML resource into a map from normalized item ids to their text. The map is cached with
 * a weight estimated from its string lengths. parseDocument, an override from XmlResourceBase,
 * fills the map, and the map is restored from or dropped with the data level.
 */
package com.meldetec.rutando.jg.resource;

import com.meldetec.library.extensions.XmlAttributes;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlResource extends XmlResourceBase {
    private HashMap<String,String> items;

    XmlResource(ResourceKey value, boolean cacheable) {
        super(value, cacheable);
    }

    private HashMap<String,String> parseItems(XmlPullParser parser) {
        try {
            // A document whose first tag is not a start tag yields null rather than an empty map.
            if (parser.nextTag() != XmlPullParser.START_TAG)
                return null;

            // create a map containing keys values.
            HashMap<String,String> items = new HashMap<>(16);
            XmlAttributes attributes = new XmlAttributes(parser);
            String id, value;

            // parse all item attribute blocks.
            while (attributes.seekTag("item", false)) {
                id = attributes.getAttribute("id");
                // An item without an id is skipped, but skip() still moves the parser past it. An
                // id such as Menu.Title is stored as menu_title, and a repeated id keeps the last
                // value.
                if (id != null) {
                    value = attributes.readTextOrDefault("");
                    // store lower-cased keys with dots replaced by underscores
                    items.put(id.toLowerCase(Locale.ROOT).replace(".", "_"), value);
                }
                attributes.skip();
            }
            return items;
        } catch (IOException | XmlPullParserException e) {
        }
        // Parse errors also give null, so createCacheEntry returns null and caching is turned off,
        // while parseDocument still reports success.
        return null;
    }
    @Override
    protected void restoreFrom(ResourceCache.CacheEntry data) {
        items = ((XmlEntry) data).items;
    }

    @Override
    protected void onUnload(boolean freeData) {
        items = null;
    }

    @Override
    public boolean parseDocument(XmlPullParser parser) {
        items = parseItems(parser);
        return true;
    }
    @Override
    protected ResourceCache.CacheEntry createCacheEntry() {
        return items != null? new XmlEntry(items): null;
    }

    public HashMap<String,String> getItems() {
        return items;
    }
    private static class XmlEntry extends ResourceCache.CacheEntry {
        private HashMap<String,String> items;
        private boolean loaded;
        private int weight;

         XmlEntry(HashMap<String,String> items) {
            this.items = items;
            this.loaded = false;
             computeWeight();
        }

        private void computeWeight() {
            // Weight is computed once at construction: each entry costs twice its key plus value
            // length, plus 16. For example, key menu_title (10) with value Hello (5) gives 46.
            int tot = 0;
            HashMap<String,String> items = this.items;
            if(items != null) {
                for (Map.Entry<String, String> item : items.entrySet())
                    tot += (item.getKey().length() + item.getValue().length()) * 2 + 16;
            }
            weight = tot;
        }
        @Override
        protected void release() {
            this.items = null;
        }
        @Override
        protected void setLoaded(boolean data) {
            this.loaded = data;
        }
        @Override
        protected int sizeBytes() {
            // A released entry weighs 0.
            return items != null? weight: 0;
        }
        @Override
        protected boolean isLoaded() {
            return loaded;
        }
    }
}
