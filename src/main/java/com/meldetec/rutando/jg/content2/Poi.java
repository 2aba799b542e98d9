/*
 * Builds a point of interest from one cursor row and keeps its texts, display flags, position,
 * zoom marker, icon holders and media resources. Icon names pass through a StringResolver, and
 * holders are shared through the caller's map, so pois naming the same icon reuse one
 * IconResource. After construction, callers link categories with resolveGroups, set group styles
 * and counts, and pick pois with the nested PoiFilter classes. retain and releaseImage keep a use
 * count around the ficha image, and release drops the audio and image resources.
 */
package com.meldetec.rutando.jg.content2;

import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.StringResolver;
import com.meldetec.library.extensions.texture.TextureAtlas;
import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.database.JGDatabaseManager;
import com.meldetec.library.extensions.geometry.Point;
import com.meldetec.library.extensions.map.items.grouping.IntervalMarker;
import com.meldetec.rutando.jg.media.PoiRecord;
import com.meldetec.rutando.jg.resource.AudioResource;
import com.meldetec.rutando.jg.resource.CachedResource;
import com.meldetec.rutando.jg.resource.ImageResource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class Poi {

    /**
     * fichaFlags value set when the ficha column holds a URL; FichaTypeFilter instead keeps pois
     * whose flags equal SCREEN_TYPE_COVER.
     */
    private static final int SCREEN_TYPE_URL = 255;
    private static final int SCREEN_TYPE_COVER = 1;

    private String description;
    private String normalizedText;
    /**
     * Accent-stripped search text with a leading space, so a matchesText string that starts with a
     * space also matches at the start of the first word.
     */
    private String keywords;
    private String id;
    /**
     * These three counts are summed by getTotalCount.
     */
    private int despCount;
    private int refCount;
    private int arCount;
    /**
     * Six holders in column order icono_desp, icono_ref, icono_ar, icono_ar_selec, icono_ficha,
     * icono_brujula; a slot is null when its column is empty.
     */
    private IconResource[] icons;
    /**
     * Resolved names from icono_gl and icono_gl_selec, reached through getIconName indices 6 and
     * 7.
     */
    private String[] glIcons;
    /**
     * Number of retain calls not yet matched by releaseImage, counted only while a ficha image
     * exists.
     */
    private int useCount;
    /**
     * One style per sort-key index 0 to 2, set by callers and cleared by release.
     */
    private Step[] groupStyles = new Step[3];
    private int routeId;
    private ArrayList<LevelItem> matchedGroups;
    private boolean hasFicha;
    /**
     * -1 unless the ficha is a URL (SCREEN_TYPE_URL) or setFichaFlags changes it.
     */
    private int fichaFlags;
    private boolean hidden;
    private boolean showGps;
    private boolean showRef;
    private boolean showAr;
    private Point position;
    private float altitude;
    private Point origin;
    private double origZ;
    private IntervalMarker zoomRange;
    private ImageResource imageFichaResource;
    private AudioResource nameResource;
    private AudioResource autoguideResource;
    /**
     * Bit flags: 0x1 is read by isGpsArVisible, 0x2 by isFichaVisible, 0x10 by isSearchable, 0x20
     * by isExcludedFromRoutes and 0x80 by isRoutable.
     */
    private int miniFlags;
    /**
     * Group sort keys from grupo, grupoFilterList and grupoViveList. A missing column gives
     * Integer.MAX_VALUE, which compareGroupSortKey places after every smaller key.
     */
    private int[] sortKeys = new int[3];
    private String icon;
    private float arMax;
    private float arMin;
    private String ficha;
    /**
     * Raw group names from the filterGroups column, case kept; null when splitToStrings returns
     * null.
     */
    private HashSet<String> filterGroups;
    private boolean insideAr;
    private boolean outsideAr;
    private Spannable info;

    /**
     * Reads every field from the cursor's current row. preloadedIcons is shared between pois, so
     * equal resolved names get one IconResource, and names the resolver doesn't know yet are
     * requested and used unresolved.
     */
    Poi(CursorReader crs, int imageZoom, TextureAtlas atlas, HashMap<String, IconResource> preloadedIcons, StringResolver<String> resolver, PackageRegistry bundleRegistry) {
        JGTextManager textManager = JGTextManager.getInstance();
        description = crs.getString(textManager.appendLanguage("descrip"));
        normalizedText = JGTextManager.collapseLines(description);
        keywords = " " + JGTextManager.stripAccents(crs.getStringOrDefault("keys", normalizedText));
        id = crs.getString("id");
        useCount = 0;

        sortKeys[0] = crs.getIntOrDefault("grupo", Integer.MAX_VALUE);
        sortKeys[1] = crs.getIntOrDefault("grupoFilterList", Integer.MAX_VALUE);
        sortKeys[2] = crs.getIntOrDefault("grupoViveList", Integer.MAX_VALUE);
        groupStyles[0] = null;
        groupStyles[1] = null;
        groupStyles[2] = null;
        // A missing routeId column gives -1.
        routeId = crs.getIntOrDefault("routeId", -1);

        ficha = null;
        hasFicha = crs.getBoolean("showFicha");
        fichaFlags = -1;
        if (hasFicha) {
            ficha = crs.getString("ficha");
            // An empty ficha turns the showFicha flag off.
            hasFicha = !ficha.isEmpty();
            // Only URL fichas get a flag here; others stay at -1.
            if (PoiRecord.isUrl(ficha))
                fichaFlags = SCREEN_TYPE_URL;
        }

        hidden = crs.getBoolean("hidden");
        showGps = crs.getBoolean("showGPS");
        showAr = crs.getBoolean("showAR");
        showRef = crs.getBoolean("showRef");
        miniFlags = crs.getInt("miniFlags");

        despCount = 0;
        refCount = 0;
        arCount = 0;

        info = JGTextManager.fromHtml(crs.getString(textManager.appendLanguage("info")));

        glIcons = new String[2];
        glIcons[0] = resolveIconName(crs.getString("icono_gl").toLowerCase(), resolver);
        glIcons[1] = resolveIconName(crs.getString("icono_gl_selec").toLowerCase(), resolver);
        // Kept unresolved but lowercased; NameFilter matches its lowercased names against it.
        icon = crs.getString("icono").toLowerCase();

        icons = new IconResource[6];
        icons[0] = getOrCreateIcon(crs.getString("icono_desp").toLowerCase(), preloadedIcons, resolver, imageZoom);
        icons[1] = getOrCreateIcon(crs.getString("icono_ref").toLowerCase(), preloadedIcons, resolver, imageZoom);
        icons[2] = getOrCreateIcon(crs.getString("icono_ar").toLowerCase(), preloadedIcons, resolver, imageZoom);
        icons[3] = getOrCreateIcon(crs.getString("icono_ar_selec").toLowerCase(), preloadedIcons, resolver, imageZoom);
        icons[4] = getOrCreateIcon(crs.getString("icono_ficha").toLowerCase(), preloadedIcons, resolver, imageZoom);
        icons[5] = getOrCreateIcon(crs.getString("icono_brujula").toLowerCase(), preloadedIcons, resolver, imageZoom);

        // Without the outsideAR column, both AR flags are false and the range is 0 to -1; insideAR
        // is then not read.
        if (crs.hasColumn("outsideAR")) {
            insideAr = crs.getBoolean("insideAR");
            outsideAr = crs.getBoolean("outsideAR");
            arMin = crs.getFloatOrDefault("ar_min", 0);
            arMax = crs.getFloatOrDefault("ar_max", -1);
        } else {
            outsideAr = false;
            insideAr = false;
            arMin = 0;
            arMax = -1;
        }

        position = new Point(crs.getDouble("xp"), crs.getDouble("yp"));
        altitude = crs.getFloat("zp");
        // A negative origZ, including the -1 given when the column is missing, means no separate
        // origin: origin is the position object itself, and getOrigZoom falls back to the zoom
        // marker.
        origZ = crs.getDoubleOrDefault("origZ", -1);
        origin = (origZ < 0) ? position : new Point(crs.getDouble("origX"), crs.getDouble("origY"));

        String intervals = crs.getString("intervalos");
        // A non-empty intervalos string builds the marker from intervals, otherwise from the
        // single position. Both use zoom bounds defaulting to 0 and 28, and a stored zoom_max of
        // -1 also becomes 28.
        if (intervals.length() > 0) {
            zoomRange = new IntervalMarker(intervals, readFloat(crs, "zoom_min", 0), readFloat(crs, "zoom_max", 28));
        } else
            zoomRange = new IntervalMarker(position, readFloat(crs, "zoom_min", 0), readFloat(crs, "zoom_max", 28));
        // The atlas region is looked up with the raw icono value, not the lowercased copy kept in
        // icon.
        zoomRange.setIcon(atlas.getRegion(crs.getString("icono")));
        // The marker carries this poi as its tag, and its selected state mirrors hidden.
        zoomRange.setTag(this);
        zoomRange.setSelected(hidden);
        // Audio ids come from language-dependent columns named by getResourceKey.
        nameResource = (AudioResource) PackageRegistry.loadGated(bundleRegistry, crs.getLong(textManager.getResourceKey("name")), imageZoom, 1, true);
        autoguideResource = (AudioResource) PackageRegistry.loadGated(bundleRegistry, crs.getLong(textManager.getResourceKey("autoguide")), imageZoom, 1, true);
        imageFichaResource = (ImageResource) CachedResource.getById(crs.getLong("image_ficha_res"), imageZoom, 0, true);
        ArrayList<String> src = JGTextManager.splitToStrings(crs.getString("filterGroups"), ",");
        if (src != null)
            filterGroups = new HashSet<String>(src);
    }

    /**
     * Copy at an offset: a position of (10, 20) with xo 1 and yo -2 becomes (11, 18). copyFrom
     * shares arrays, marker and resources with the source. Fields it doesn't copy keep Java
     * defaults: sortKeys are all 0, fichaFlags and miniFlags are 0, origin and info are null, and
     * origZ is 0, so getOrigZoom returns 0.
     */
    public Poi(Poi mostRestrictive, double xo, double yo) {
        copyFrom(mostRestrictive);
        position = new Point(mostRestrictive.position.x + xo, mostRestrictive.position.y + yo);
    }

    /**
     * Negative values count as unset: valueOrDefault(-1, 28) gives 28, and valueOrDefault(5, 28)
     * gives 5.
     */
    private float valueOrDefault(float v, float def) {
        return (v < 0) ? def : v;
    }

    private float readFloat(CursorReader crs, String column, float defaultValue) {
        return valueOrDefault(crs.getFloatOrDefault(column, defaultValue), defaultValue);
    }

    /**
     * Holds level 2 only while the drawable is fetched, then releases it again; a null holder
     * gives null.
     */
    private BitmapDrawable loadIconDrawable(IconResource resKey) {
        if (resKey == null)
            return null;

        resKey.retainLevel(2);
        BitmapDrawable result = resKey.getDrawable();
        resKey.release(2);
        return result;
    }

    /**
     * Returns the shared holder for the resolved name, creating and storing it on first use; an
     * empty name gives null.
     */
    private IconResource getOrCreateIcon(String iconName, HashMap<String, IconResource> preloadedIcons, StringResolver<String> resolver, int imageZoom) {
        iconName = resolveIconName(iconName, resolver);
        if (iconName == null)
            return null;
        IconResource key = preloadedIcons.get(iconName);
        if (key == null) {
            key = new IconResource(iconName, imageZoom);
            preloadedIcons.put(iconName, key);
        }
        return key;
    }

    /**
     * A name the resolver can't map yet is requested and returned unchanged, so the caller keys on
     * the raw name.
     */
    private String resolveIconName(String iconName, StringResolver<String> resolver) {
        if (iconName == null || iconName.length() == 0)
            return null;
        String resolved = resolver.get(iconName);
        if (resolved == null)
            resolver.request(iconName);
        else
            iconName = resolved;
        return iconName;
    }

    /**
     * Keeps list order; a null list gives null.
     */
    public static List<String> toIds(List<Poi> l) {
        if (l == null)
            return null;
        ArrayList<String> ids = new ArrayList<String>(l.size());
        for (Poi p : l) {
            ids.add(p.getId());
        }
        return ids;
    }

    public static boolean existsInDb(String id, int zoom) {
        JGDatabaseManager manager = JGDatabaseManager.getInstance();
        JGDatabase guideDatabase = manager.getPooledDatabase(7, zoom);
        boolean result = false;
        // Without a pooled database a temporary one is opened and released afterwards
        boolean anonymousDatabase = guideDatabase == null;
        if (anonymousDatabase)
            guideDatabase = MapGuide.openGuideDatabase(zoom);
        if (guideDatabase != null && guideDatabase.open()) {
            // Ids are compared lowercased.
            CursorReader crs = guideDatabase.queryWithArgs("SELECT id FROM pois WHERE id = ?", new String[]{id.toLowerCase()});
            result = crs.moveToNext();
            crs.close();
            guideDatabase.closeConnection();
        }
        // Only a guide opened here is released; a pooled database is not.
        if (anonymousDatabase && guideDatabase != null)
            MapGuide.releaseGuide(zoom);
        return result;
    }

    private long getIconResourceId(IconResource iconKey) {
        return (iconKey != null) ? iconKey.getResourceId() : 0;
    }

    private void copyFrom(Poi src) {
        id = src.id;
        description = src.description;
        icons = src.icons;
        glIcons = src.glIcons;
        useCount = 0;
        routeId = src.routeId;
        ficha = src.ficha;
        hasFicha = src.hasFicha;
        hidden = src.hidden;
        showGps = src.showGps;
        showAr = src.showAr;
        showRef = src.showRef;
        insideAr = src.insideAr;
        outsideAr = src.outsideAr;
        arMin = src.arMin;
        arMax = src.arMax;
        altitude = src.altitude;
        zoomRange = src.zoomRange;
        nameResource = src.nameResource;
        autoguideResource = src.autoguideResource;
        imageFichaResource = src.imageFichaResource;
        matchedGroups = src.matchedGroups;
        keywords = src.keywords;
        normalizedText = src.normalizedText;
        filterGroups = src.filterGroups;
    }

    /**
     * Ascending by key. A null b counts as smaller, so the result is 1. Example: keys 3 and
     * Integer.MAX_VALUE give -1.
     */
    public int compareGroupSortKey(Poi b, int index) {
        if (b == null || sortKeys[index] > b.sortKeys[index])
            return 1;
        return (sortKeys[index] == b.sortKeys[index]) ? 0 : -1;
    }

    public Step getGroupStyle(int index) {
        return groupStyles[index];
    }

    public void setGroupStyle(Step style, int index) {
        groupStyles[index] = style;
    }

    /**
     * Maps each filter group name, lowercased, to a category. Names with no category are dropped,
     * and a poi without filter groups gets null.
     */
    public void resolveGroups(HashMap<String, LevelItem> categories) {
        if (filterGroups != null) {
            matchedGroups = new ArrayList<LevelItem>(filterGroups.size());
            Iterator iterator = filterGroups.iterator();
            while (iterator.hasNext()) {
                String key = ((String) iterator.next()).toLowerCase();
                LevelItem c = categories.get(key);
                if (c != null) {
                    matchedGroups.add(c);
                }
            }
        } else
            matchedGroups = null;
    }

    public boolean isExcludedFromRoutes() {
        return (miniFlags & 0x20) != 0;
    }

    /**
     * Exact-case lookup in the raw filter group names, unlike belongsToGroup, which searches the
     * keys of resolved categories.
     */
    public boolean containsGroup(String text) {
        return filterGroups != null && filterGroups.contains(text);
    }

    public int getGroupSortKey(int index) {
        return sortKeys[index];
    }

    /**
     * Orders by Step.getOrder; if either poi has no style at this index, the result is 0.
     */
    public int compareGroupStyle(Poi poi, int index) {
        int result = 0;
        if (groupStyles[index] != null && poi.groupStyles[index] != null) {
            if (groupStyles[index].getOrder() < poi.groupStyles[index].getOrder())
                result = -1;
            else if (groupStyles[index].getOrder() > poi.groupStyles[index].getOrder())
                result = 1;
        }
        return (result);
    }

    boolean belongsToGroup(String groupName) {
        if (matchedGroups != null) {
            Iterator iterator = matchedGroups.iterator();
            while (iterator.hasNext()) {
                LevelItem cat = (LevelItem) iterator.next();

                if (cat.getKeys().contains(groupName))
                    return (true);
            }
        }
        return (false);
    }

    /**
     * Drops the audio and ficha image resources and the group data; icons and the zoom marker are
     * kept.
     */
    public synchronized void release() {
        if (nameResource != null) {
            nameResource.releaseBase();
            nameResource = null;
        }
        if (autoguideResource != null) {
            autoguideResource.releaseBase();
            autoguideResource = null;
        }
        if (imageFichaResource != null) {
            imageFichaResource.releaseBase();
            imageFichaResource = null;
        }
        groupStyles[0] = null;
        groupStyles[1] = null;
        groupStyles[2] = null;
        filterGroups = null;
        matchedGroups = null;
    }

    public IconResource getIcon(int index) {
        return (index >= 0 && index < 6) ? icons[index] : null;
    }

    /**
     * Pairs with retain: the level 2 release happens when the count returns to 0.
     */
    public synchronized void releaseImage() {
        if (imageFichaResource == null)
            return;
        --useCount;
        if (useCount == 0)
            imageFichaResource.release(2);
    }

    /**
     * True when the text occurs anywhere in keywords or is a key of a matched category.
     */
    public boolean matchesText(String textReference) {
        return keywords.contains(textReference) || belongsToGroup(textReference);
    }

    public BitmapDrawable getIconDrawable(int index) {
        return loadIconDrawable(getIcon(index));
    }

    public String getFicha() {
        return ficha;
    }

    public int getFichaFlags() {
        return fichaFlags;
    }

    /**
     * Indices outside 0 to 7, and empty icon slots, give null; slots 0 to 5 return the holder's
     * string.
     */
    public String getIconName(int index) {
        String result = null;
        if (index >= 0 && index < 8) {
            // Indices 6 and 7 address the GL icon names
            if (index >= 6) {
                result = glIcons[index - 6];
            } else if (icons[index] != null) {
                result = icons[index].getResource();
            }
        }
        return result;
    }

    long getIconId(int index) {
        return getIconResourceId(getIcon(index));
    }

    public Point getPosition() {
        return position;
    }

    public String getDescription() {
        return description;
    }

    void setDespCount(int count) {
        despCount = count;
    }

    public float getAltitude() {
        return altitude;
    }

    void setFichaFlags(int flags) {
        fichaFlags = flags;
    }

    public String getId() {
        return id;
    }

    void setRefCount(int count) {
        refCount = count;
    }

    public Spannable getInfo() {
        return info;
    }

    void setArCount(int count) {
        arCount = count;
    }

    public Point getOrigin() {
        return origin;
    }

    public IntervalMarker getZoomRange() {
        return zoomRange;
    }

    public BitmapDrawable getImageFicha() {
        return (imageFichaResource != null) ? imageFichaResource.getBitmapDrawable() : null;
    }

    public int getTotalCount() {
        return despCount + refCount + arCount;
    }

    /**
     * Falls back to the name audio file, and gives null when neither audio exists.
     */
    public File getAutoguideFile() {
        return (autoguideResource != null) ? AudioResource.getFile(autoguideResource) : getNameFile();
    }

    public File getNameFile() {
        return (nameResource != null) ? AudioResource.getFile(nameResource) : null;
    }

    public double getOrigZoom() {
        // Uses origZ when set; otherwise the marker's getHeight, or 28 when there is no marker.
        double zoomValue = (origZ < 0) ? ((zoomRange != null) ? zoomRange.getHeight() : 28) : origZ;
        return zoomValue;
    }

    public boolean isSearchable() {
        return (miniFlags & 0x10) != 0;
    }

    public boolean isRoutable() {
        return (miniFlags & 0x80) != 0;
    }

    boolean isHidden() {
        return hidden;
    }

    /**
     * Only a retain that finds useCount at 0 calls retainLevel(2), and only when the image isn't
     * served from cache; every retain is counted.
     */
    public synchronized void retain() {
        if (imageFichaResource != null) {
            if (useCount == 0 && imageFichaResource.loadFromCache() == false)
                imageFichaResource.retainLevel(2);

            ++useCount;
        }
    }

    public boolean isFichaShown() {
        return hasFicha;
    }

    public boolean isGpsShown() {
        return showGps;
    }

    public boolean isGpsArVisible() {
        // Needs both the showGPS column and miniFlags bit 0x1; isFichaVisible likewise needs a
        // ficha and bit 0x2.
        return showGps && (miniFlags & 1) != 0;
    }

    public boolean isFichaVisible() {
        return hasFicha && (miniFlags & 2) != 0;
    }

    /**
     * Accepts pois whose lowercased icon name is in a semicolon list: "Church; ;Museum" becomes
     * {church, museum}, with blank tokens dropped.
     */
    public static class NameFilter extends Poi.PoiFilter {

        private HashSet<String> names;

        public NameFilter(boolean excludeHidden, String namesList) {
            super(excludeHidden);
            String[] tokens = namesList.split(";");
            names = new HashSet<String>(tokens.length);
            String[] tokenArray = tokens;
            int count = tokenArray.length;

            for (int index = 0; index < count; ++index) {
                String token = tokenArray[index];
                token = token.trim();
                if (token.length() > 0)
                    names.add(token.toLowerCase());
            }

        }

        @Override
        public boolean accepts(Poi poi) {
            return names.contains(poi.icon) && super.accepts(poi);
        }
    }

    public static class RoutableFilter extends PoiFilter {

        public RoutableFilter(boolean excludeHidden) {
            super(excludeHidden);
        }

        @Override
        public boolean accepts(Poi poi) {
            return poi.isRoutable() && super.accepts(poi);
        }
    }

    public static class SearchableFilter extends PoiFilter {

        public SearchableFilter(boolean excludeHidden) {
            super(excludeHidden);
        }

        @Override
        public boolean accepts(Poi poi) {
            return poi.isSearchable() && super.accepts(poi);
        }
    }

    public static class UnexcludedFilter extends PoiFilter {

        public UnexcludedFilter(boolean excludeHidden) {
            super(excludeHidden);
        }

        @Override
        public boolean accepts(Poi poi) {
            return !poi.isExcludedFromRoutes() && super.accepts(poi);
        }
    }

    public static class FichaTypeFilter extends PoiFilter {

        public FichaTypeFilter(boolean excludeHidden) {
            super(excludeHidden);
        }

        @Override
        public boolean accepts(Poi poi) {
            return poi.fichaFlags == SCREEN_TYPE_COVER && super.accepts(poi);
        }
    }

    public static class RefFilter extends PoiFilter {

        public RefFilter(boolean excludeHidden) {
            super(excludeHidden);
        }

        @Override
        public boolean accepts(Poi poi) {
            return poi.showRef && super.accepts(poi);
        }
    }

    /**
     * Base filter: accepts every poi unless excludeHidden is set, in which case it rejects hidden
     * ones. Each subclass ANDs its own test with this one.
     */
    public static class PoiFilter {

        private boolean excludeHidden;

        public PoiFilter(boolean excludeHidden) {
            this.excludeHidden = excludeHidden;
        }

        /**
         * Returns a new list in the collection's iteration order; the input is not changed.
         */
        final List<Poi> filter(Collection<Poi> data) {
            ArrayList<Poi> output = new ArrayList<Poi>(data.size());
            Iterator it = data.iterator();
            while (it.hasNext()) {
                Poi poi = (Poi) it.next();
                if (accepts(poi))
                    output.add(poi);
            }
            return output;
        }

        public boolean accepts(Poi poi) {
            return (!excludeHidden) || (!poi.hidden);
        }
    }

}
