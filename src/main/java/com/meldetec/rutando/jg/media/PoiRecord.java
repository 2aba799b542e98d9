/*
 * Loads one point of interest from the pois_fichas table: position, icon, audio, texts, and its
 * image, video and metadata records. Static methods map an id to a screen type or to its
 * panoramas. Each database access first tries the pooled guide database; if none is pooled, it
 * opens the guide database for that call only and releases it afterwards. Screen types come from
 * the ficha column, mapped through the cardViewControllers settings, with 255 for URL ids and -1
 * for unknown ids.
 */
package com.meldetec.rutando.jg.media;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.database.JGDatabaseManager;
import com.meldetec.library.extensions.geometry.LatLng;
import com.meldetec.library.extensions.plist.PlistDict;
import com.meldetec.library.extensions.plist.SettingsManager;
import com.meldetec.rutando.intro.AppSettings;
import com.meldetec.rutando.jg.content2.IconResource;
import com.meldetec.rutando.jg.content2.MapGuide;
import com.meldetec.rutando.jg.content2.PackageRegistry;
import com.meldetec.rutando.jg.resource.AudioResource;
import com.meldetec.rutando.jg.resource.CachedResource;

import java.io.File;
import java.util.ArrayList;

public class PoiRecord {

    private int sourceId;
    private String poiId;
    private String type;
    private ArrayList<ImageCard> images;
    private ArrayList<Video> videos;
    private PoiMetadata metadata;
    private boolean useLocation;
    private float altitude;
    private LatLng location;
    private String icon;
    private boolean hasPano;
    private long audioId;
    private String title;
    private String category;

    /**
     * If no row matches the lowercased id, every field except sourceId and poiId keeps its default
     * of null, 0 or false.
     */
    public PoiRecord(Context ctx, int sourceId, String poiId, PackageRegistry filter) {
        this.sourceId = sourceId;
        this.poiId = poiId;
        JGDatabase db = openDatabase();
        boolean tmpDb = (db == null);
        if (tmpDb)
            db = MapGuide.openGuideDatabase(sourceId);
        if (db != null && db.open()) {
            JGTextManager jgManager = JGTextManager.getInstance();
            CursorReader reader = db.queryWithArgs("SELECT * FROM pois_fichas WHERE id = ?", new String[]{poiId.toLowerCase()});
            if (reader.moveToNext()) {
                // altitude and useLocation are read before location because hasLocation depends on
                // both.
                altitude = reader.getFloat("altura");
                useLocation = reader.getBoolean("useLocation");
                // LatLng receives longitude first, then latitude.
                location = hasLocation() ? new LatLng(reader.getDouble("longitud"), reader.getDouble("latitud")) : null;
                icon = reader.getString("icono");
                audioId = reader.getLong(jgManager.getResourceKey("audio"));
                title = reader.getString(jgManager.appendLanguage("titulo"));
                type = reader.getString(jgManager.appendLanguage("tipo"));
                this.category = reader.getString(jgManager.appendLanguage("categoria"));
                // metadata is loaded before images and videos because its id becomes their shared
                // metadata default.
                this.metadata = loadMetadata(ctx, reader.getString(jgManager.appendLanguage("metadata")), db);
                this.hasPano = reader.getString("pano").length() > 0;
                String imagenes = reader.getString("imagenes");
                this.images = ImageCard.parseImages(imagenes, sourceId, metadata != null ? metadata.getMetadataId() : null, db);
                String videos = reader.getString("videos");
                this.videos = Video.parse(videos, sourceId, metadata != null ? metadata.getMetadataId() : null, db);
                // fallbackVideos depends on type, which is read above, and runs only when
                // Video.parse returns null.
                if (this.videos == null)
                    this.videos = fallbackVideos();
                // An audio resource the filter does not allow is dropped by zeroing audioId, which
                // makes audioFile return null.
                if (filter != null && !filter.isAllowed(audioId, 15))
                    audioId = 0;

            }
            reader.close();
            db.closeConnection();
        }
        if (tmpDb && db != null) {
            MapGuide.releaseGuide(sourceId);
        }
    }

    // Maps a card name through the "cardViewControllers" settings to a screen type
    public static int screenTypeForCard(String type) {
        // Returns 1 for PanoScreen and 2 for CardScreen2. It returns 0 when the settings dict is
        // missing, when the name is absent from it, or when the name maps to any other code.
        String code = (cache != null) ? cache.getStringOr(type, null) : null;
        if (code != null) {
            switch (code) {
                case "PanoScreen":
                    return 1;
                case "CardScreen2":
                    return 2;
            }
        }
        return 0;
    }

    public static int properScreenType(String type, JGDatabase db) {
        // URL types return 255 without touching the database. -1 means the database could not be
        // opened or has no row for the lowercased id. The connection is closed before returning.
        if (isUrl(type))
            return 255;
        int screen = -1;
        if (db.open()) {
            CursorReader reader = db.queryWithArgs("SELECT ficha FROM pois_fichas WHERE id = ?", new String[]{type.toLowerCase()});
            if (reader.moveToNext())
                screen = screenTypeForCard(reader.getStringAt(0));
            reader.close();
            db.closeConnection();
        }
        return screen;
    }

    private PoiMetadata loadMetadata(Context ctx, String metadata, JGDatabase db) {
        // Returns null for an empty id or when no pois_metadata row matches; the connection stays
        // open because the caller closes it.
        if (metadata == null || metadata.length() <= 0) {
            return null;
        }
        PoiMetadata entry = null;
        CursorReader reader = db.queryWithArgs("SELECT * FROM pois_metadata WHERE id = ?", new String[]{metadata});
        if (reader.moveToNext())
            entry = new PoiMetadata(ctx, reader, sourceId);
        reader.close();
        return entry;
    }

    public static boolean isPoi(String type, int sourceId) {
        // Also true for URL types, because they map to 255 rather than -1.
        return properScreenTypeInSource(type, sourceId) != -1;
    }

    public static ArrayList<Panorama> loadPanoramas(String type, int sourceId) {
        // Returns null for a null type, an unavailable database, or a missing row.
        if (type == null)
            return null;
        ArrayList<Panorama> panos = null;
        JGDatabase db = JGDatabaseManager.getInstance().getPooledDatabase(7, sourceId);
        boolean tmpDb = (db == null);
        if (tmpDb)
            db = MapGuide.openGuideDatabase(sourceId);

        if (db != null && db.open()) {
            CursorReader reader = db.queryWithArgs("SELECT pano FROM pois_fichas WHERE id = ?", new String[]{type.toLowerCase()});
            if (reader.moveToNext()) {
                panos = Panorama.parse(reader.getStringAt(0), sourceId, null, db);
            }
            reader.close();
            db.closeConnection();
        }

        if (tmpDb && db != null) {
            MapGuide.releaseGuide(sourceId);
        }
        return panos;
    }

    public static boolean isUrl(String type) {
        return type.contains("://");
    }

    public static int properScreenTypeInSource(String type, int sourceId) {
        // A null type or an unavailable database gives -1, and the guide is released only when it
        // was opened here.
        if (type == null) {
            return -1;
        }
        if (isUrl(type))
            return 255;
        JGDatabase db = JGDatabaseManager.getInstance().getPooledDatabase(7, sourceId);
        boolean tmpDb = (db == null);
        if (tmpDb)
            db = MapGuide.openGuideDatabase(sourceId);
        if (db != null) {
            int screen = properScreenType(type, db);
            if (tmpDb) {
                MapGuide.releaseGuide(sourceId);
            }
            return screen;
        }
        return -1;
    }

    // Uses the type text as a video URL when no videos are listed
    private ArrayList<Video> fallbackVideos() {
        ArrayList<Video> vids = null;
        if (!type.isEmpty() && type.toLowerCase().startsWith("http")) {
            vids = new ArrayList<Video>();
            Video v = new Video("default", JGTextManager.toMap(new String[]{"url", this.type}));
            vids.add(v);
        }
        return vids;
    }

    public File audioFile() {
        if (audioId == 0)
            return null;
        // The base hold taken by getById is released once the file is known.
        AudioResource audio = (AudioResource) CachedResource.getById(audioId, sourceId, 1, true);
        File audioFile = null;
        if (audio != null) {
            audioFile = AudioResource.getFile(audio);
            audio.releaseBase();
        }
        return audioFile;
    }

    /**
     * Read once when the class loads; screenTypeForCard treats a null dict as "no mapping".
     */
    private static final PlistDict cache = SettingsManager.getInstance().getDict("cardViewControllers");

    public JGDatabase openDatabase() {
        // Null when no database is pooled for this source, in which case callers fall back to
        // opening the guide database.
        return (JGDatabaseManager.getInstance().getPooledDatabase(7, sourceId));
    }

    public PoiMetadata getMetadata() {
        return metadata;
    }

    public LatLng getLocation() {
        return (location);
    }

    public String getCoordinatesText() {
        String gpsText = "";
        // Stays empty when there is no location; longitude is passed before latitude.
        if (location != null)
            gpsText = JGTextManager.getInstance().formatCoordinates(location.lng, location.lat);
        return (gpsText);
    }

    public BitmapDrawable getIconDrawable() {
        if (icon == null || icon.length() == 0)
            return null;
        // The icon resource is created per call and held at level 3 only while the drawable is
        // read.
        IconResource resource = new IconResource(icon, sourceId);
        resource.retainLevel(3);
        BitmapDrawable dr = resource.getDrawable();
        resource.release(3);
        return dr;
    }

    public String getId() {
        return poiId;
    }

    public int getImageCount() {
        return (images != null) ? images.size() : 0;
    }

    public ArrayList<ImageCard> getImages() {
        return images;
    }

    public String getTitle() {
        return title;
    }

    public int getVideoCount() {
        return (videos != null) ? videos.size() : 0;
    }

    public ArrayList<Video> getVideos() {
        return videos;
    }

    public boolean hasLocation() {
        // For example, altitude -9999 with useLocation false gives no location, while any altitude
        // above -9990 counts as having one.
        return (altitude > -9990 || useLocation);
    }

    public boolean isPanoAvailable() {
        // A panorama is reported only in debug mode, even when the row lists one.
        return (AppSettings.debugMode && hasPano);
    }

    public boolean usesLocation() {
        return (useLocation);
    }
}
