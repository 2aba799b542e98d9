/*
 * Builds image cards for a point of interest from an XML list of img tags. Each card's texts come
 * from the tag's own attributes, then the group defaults on the enclosing imagenes tag, then a
 * pois_imagenes database row. parseImages drives the construction and passes one shared map of
 * group defaults to every card while the parser sits on each img tag. Each card then manages its
 * image resource: load serves it from cache or starts a LoadTask, onLoadFinished records
 * completion, and release cancels a pending task or frees the loaded image. load, release and
 * onLoadFinished are synchronized so that task and loaded change together.
 */
package com.meldetec.rutando.jg.media;

import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.util.Xml;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.XmlAttributes;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.database.JGDatabaseManager;
import com.meldetec.library.extensions.geometry.LatLng;
import com.meldetec.rutando.intro.JGGallery.ImageItem;
import com.meldetec.rutando.jg.resource2.Listener;
import com.meldetec.rutando.jg.resource2.LoadTask;
import com.meldetec.rutando.jg.resource2.ResourceListener;
import com.meldetec.rutando.jg.content2.MapGuide;
import com.meldetec.rutando.jg.resource.CachedResource;
import com.meldetec.rutando.jg.resource.ImageResource;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ImageCard implements Listener {
    private String id;
    /**
     * Pending background load; null when none is running, after completion, or after release
     * cancels it.
     */
    private LoadTask task = null;
    /**
     * True once the image is in memory, whether from cache or a finished task; release frees the
     * image only then.
     */
    private boolean loaded = false;

    /**
     * Must be called while the parser is positioned on an img tag, since every text reads that
     * tag's attributes first, and the cursor must already sit on the matching pois_imagenes row.
     */
    public ImageCard(String id, XmlAttributes xmlPlayer, HashMap<String, String> locals, CursorReader cursor, int sourceId) {
        JGTextManager jgManager = JGTextManager.getInstance();
        // With cursorFallback true, a missing attribute yields the marker "@", which sends the
        // lookup to locals and then to the row. For example, with no masinfo attribute and no
        // masinfo group default, the language-suffixed masinfo column is read.
        masInfo = readField("masinfo", jgManager.appendLanguage("masinfo"), xmlPlayer, cursor, locals, true);
        metadataText = readField("metadata", jgManager.appendLanguage("metadata"), xmlPlayer, cursor, locals, true);
        // With cursorFallback false, a missing attribute yields null, so locals is consulted only
        // when the attribute literally reads "@"; otherwise the value comes straight from the row.
        description = readField("descrip", jgManager.appendLanguage("descrip"), xmlPlayer, cursor, locals, false);
        title = readField("titulo", jgManager.appendLanguage("titulo"), xmlPlayer, cursor, locals, false);
        author = readField("autor", jgManager.appendLanguage("autor"), xmlPlayer, cursor, locals, false);
        // pois never falls back to the row, so it stays null when neither the tag nor the group
        // defaults have it.
        pois = resolveField("pois", xmlPlayer, locals);
        String ngps = readField("gps", "gps", xmlPlayer, cursor, locals, false);
        // The text is handed to LatLng only when one was found; otherwise gps stays null.
        gps = (ngps != null) ? new LatLng(ngps) : null;
        imageRes = (ImageResource) CachedResource.getById(cursor.getLong("image_res"), sourceId, 0, true);
        this.id = id;
    }

    private String masInfo;
    private String metadataText;
    private String title;
    private String description;
    private ImageResource imageRes;
    private String author;
    private String pois;
    private LatLng gps;

    /**
     * Overwrites the item's title, author and description with this card's values and clears its
     * caption; a null item is returned unchanged.
     */
    private ImageItem fillItem(ImageItem item) {
        if( item != null) {
            item.setTitle(title);
            item.setAuthor(author);
            item.setDescription(description);
            item.setCaption(null);
        }
        return item;
    }

    private String resolveField(String name, XmlAttributes xmlPlayer, HashMap<String, String> locals) {
        // "@" as the default marks a missing attribute; the group default used instead may itself
        // be null.
        String t1 = xmlPlayer.getString(name, "@");
        if (t1.equals("@"))
            t1 = locals.get(name);
        return t1;
    }

    private String readField(String name, String name2, XmlAttributes xmlPlayer, CursorReader cursor, HashMap<String, String> locals, boolean cursorFallback) {
        String t1;
        t1 = xmlPlayer.getString(name2, cursorFallback ? "@" : null);
        if (t1 != null && t1.equals("@"))
            t1 = locals.get(name);
        if (t1 == null || t1.equals("@"))
            t1 = cursor.getString(name2);
        return t1;
    }

    /**
     * Returns null for null or empty input. Otherwise it returns a list, which is empty when there
     * is no imagenes tag or no matching rows, and which keeps the cards built so far if parsing
     * fails partway.
     */
    public static ArrayList<ImageCard> parseImages(String imagenes, int sourceId, String metadata, JGDatabase db) {
        if (imagenes == null || imagenes.length() == 0)
            return null;
        XmlPullParser parser = Xml.newPullParser();
        ArrayList<ImageCard> images = new ArrayList<>();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(imagenes));
            XmlAttributes xmlPlayer = new XmlAttributes(parser);
            if (xmlPlayer.seekTag("imagenes", false)) {
                JGTextManager jgManager = JGTextManager.getInstance();
                CursorReader cursor;
                HashMap<String, String> locals = new HashMap<>();
                String id;
                // Group attributes are read under language-suffixed names but stored under plain
                // names, the keys that readField and resolveField use for locals.
                putIfPresent("masinfo", xmlPlayer.getAttribute(jgManager.appendLanguage("masinfo")), locals);
                putIfPresent("descrip", xmlPlayer.getAttribute(jgManager.appendLanguage("descrip")), locals);
                putIfPresent("titulo", xmlPlayer.getAttribute(jgManager.appendLanguage("titulo")), locals);
                putIfPresent("pois", xmlPlayer.getAttribute("pois"), locals);
                putIfPresent("gps", xmlPlayer.getAttribute("gps"), locals);
                if (metadata != null)
                    putIfPresent("metadata", metadata, locals);
                while (xmlPlayer.seekTag("img", false)) {
                    id = xmlPlayer.getAttribute("id_imagen");
                    // img tags without id_imagen are passed over, and an id with no pois_imagenes
                    // row produces no card.
                    if (id != null) {
                        cursor = db.queryWithArgs("SELECT * FROM pois_imagenes WHERE id = ?", new String[]{id});
                        if (cursor.moveToNext())
                            images.add(new ImageCard(id, xmlPlayer, locals, cursor, sourceId));
                        // Each per-image cursor is closed before moving on; the connection itself
                        // belongs to the caller.
                        cursor.close();
                    }
                    xmlPlayer.skip();
                }
                xmlPlayer.skip();
            }
        } catch (XmlPullParserException | IOException xppe) {
            Log.e("BDGuideCard", "error parsing images " + xppe.getMessage());
        }
        return images;
    }

    private static void putIfPresent(String key, String value, HashMap<String, String> locals) {
        if (value != null)
            locals.put(key, value);
    }

    /**
     * Uses the pooled database when there is one; otherwise it opens the guide database for this
     * call only and releases it afterwards. The id is lowercased before the lookup.
     */
    public static boolean imageExists(String id, int sourceId) {
        boolean exists = false;
        JGDatabase db = JGDatabaseManager.getInstance().getPooledDatabase(7, sourceId);
        boolean tmpDb = (db == null);
        if (tmpDb)
            db = MapGuide.openGuideDatabase(sourceId);
        if (db != null && db.open()) {
            CursorReader reader = db.queryWithArgs("SELECT id FROM pois_imagenes WHERE id = ?", new String[]{id.toLowerCase()});
            exists = reader.moveToNext();
            reader.close();
            db.closeConnection();
        }
        if (tmpDb && db != null) {
            MapGuide.releaseGuide(sourceId);
        }
        return exists;
    }

    synchronized public void release() {
        // Without an image resource nothing was ever loaded or started, so there is nothing to
        // cancel or free.
        if (imageRes == null)
            return;

        if (task != null) {
            task.tryCancel();
            task = null;
        }
        if (loaded)
            imageRes.release(2);
    }

    public void setProgress(int width, int height) {
        // The size is only forwarded to the image resource; a card without one ignores it.
        if( imageRes != null)
            imageRes.setSize(width, height);
    }

    /**
     * resp.onUnloaded fires right away even while loading is still pending. Completion is reported
     * again through onLoadFinished.
     */
    synchronized public void load(ResourceListener resp) {
        if (imageRes != null) {
            // A cache hit marks the card loaded at once and starts no task. A miss starts a
            // LoadTask that carries resp and reports back to onLoadFinished, which then notifies
            // the task's callbacks.
            loaded = imageRes.loadFromCache();
            if (!loaded) {
                task = new LoadTask(7, this, resp);
                task.execute(new CachedResource[]{imageRes});
            }
        }
        if (resp != null)
            resp.onUnloaded(this, 0);
    }

    @Override
    synchronized public void onLoadFinished(LoadTask task) {
        // Completions from a task that is no longer current, such as one cancelled and cleared by
        // release, are ignored, so they cannot mark the card loaded.
        if (task == this.task) {
            for (ResourceListener resp : task.getCallbacks()) {
                resp.onUnloaded(this, 0);
            }
            this.task = null;
            loaded = true;
        }
    }

    public boolean matchesId(String camId) {
        // Comparison ignores case; a null id never matches.
        return camId != null && id.equalsIgnoreCase(camId);
    }

    public String getAuthor() {
        return author;
    }

    public String getId() {
        return id;
    }

    public ImageItem getImage() {
        // The returned item is refilled with this card's texts on each call; it is null when there
        // is no image resource or it has no item.
        ImageItem item = (imageRes != null) ? imageRes.getImageItem() : null;
        return fillItem(item);
    }

    public BitmapDrawable getBitmap() {
        return (imageRes != null) ? imageRes.getBitmapDrawable() : null;
    }

    public String getTitle() {
        return title;
    }
}
