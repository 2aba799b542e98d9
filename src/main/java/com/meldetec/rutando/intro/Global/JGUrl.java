/*
 * Parses content links whose scheme names a kind of target (program, package, guide, card, image,
 * poi, show, info, plus http and phone links) and checks whether that target exists in cached or
 * stored content. fromPathAfter can also rebuild such a link from the path segments of another
 * URI, turning name/value segments into scheme and query form. Validity is resolved lazily:
 * checkValidity maps the scheme type to an apply method. Card, image and poi chain through guide,
 * then package, then program, and each level writes its resolved id into params. The checked,
 * valid, guideFlag and params state is cached and carried through Parcel round trips.
 */
package com.meldetec.rutando.intro.Global;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ParamMap;
import com.meldetec.rutando.jg.content.Program;
import com.meldetec.rutando.jg.content.ContentPack;
import com.meldetec.rutando.jg.content2.Poi;
import com.meldetec.rutando.jg.content2.RouteItem;
import com.meldetec.rutando.jg.media.ImageCard;
import com.meldetec.rutando.jg.media.PoiRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JGUrl implements Parcelable {

    private static final String BUILD_PROGRAM = "showprogram";
    private static final String BUILD_PACKAGE = "showpackage";
    private static final String BUILD_GUIDE = "showguide";
    private static final String BUILD_CARD = "showcard";
    private static final String BUILD_IMAGE = "showimage";
    private static final String BUILD_POI = "showpoi";
    private static final String BUILD_SHOW = "show";
    private static final String BUILD_INFO = "showinfo";
    private static final String PATH_PROGRAM = "programa";
    private static final String PATH_PACKAGE = "area";
    private static final String PATH_GUIDE = "guia";
    private static final String PATH_CARD = "ficha";
    private static final String PATH_IMAGE = "imagen";
    private static final String PATH_POI = "poi";
    private static final String PATH_INFO = "info";

    private static final int PART_UNKNOWN = 0;
    private static final int PART_HTTP = 1;
    private static final int PART_TEL = 2;
    private static final int PART_PROGRAM = 3;
    private static final int PART_PACKAGE = 4;
    private static final int PART_GUIDE = 5;
    private static final int PART_CARD = 6;
    private static final int PART_IMAGE = 7;
    private static final int PART_POI = 8;
    private static final int PART_SHOW = 9;
    private static final int PART_INFO = 10;

    private static final String PARAM_PROGRAM = "program";
    private static final String PARAM_PACKAGE = "package";
    private static final String PARAM_GUIDE = "guide";
    private static final String PARAM_CARD = "card";
    private static final String PARAM_IMAGE = "image";
    private static final String PARAM_POI = "poi";


    /**
     * Parallel tables indexed by the result of indexOfPathName (0 to 7), not by the PART_
     * constants. A path name found in a URI selects the scheme when it comes last and the query
     * name otherwise.
     */
    private static final String[] PATH_NAMES = {
            PATH_PROGRAM, PATH_PACKAGE, PATH_GUIDE, PATH_CARD, PATH_IMAGE, PATH_POI, BUILD_SHOW, PATH_INFO };
    private static final String[] BUILD_SCHEMES = {
            BUILD_PROGRAM, BUILD_PACKAGE, BUILD_GUIDE, BUILD_CARD, BUILD_IMAGE, BUILD_POI, BUILD_SHOW, BUILD_INFO };
    private static final String[] QUERY_NAMES = {
            PARAM_PROGRAM, PARAM_PACKAGE, PARAM_GUIDE, PARAM_CARD, PARAM_IMAGE, PARAM_POI, "code", PATH_INFO };

    private Uri uri;
    private String originalUrl;
    /**
     * One of the PART_ values from schemeToType, or -1 when there is no URI; a Parcel restores it
     * as written.
     */
    private int urlType;
    private boolean valid;
    private boolean checked;
    private ParamMap params;
    /**
     * Set by applyGuide to whether the guide's mini-card state was 1.
     */
    private boolean guideFlag;

    /**
     * Joins several values that belong to one path name.
     */
    private static final String SEGMENT_SEPARATOR = TextUtils.htmlEncode("/");
    /**
     * Only the $[lang] token is replaced, with the default language in lower case; null passes
     * through as null.
     */
    private static String replaceLanguage(String url) {
        if (url == null) return null;
        if (url.contains("$[")) url = url.replace("$[lang]", JGTextManager.getInstance().getDefaultLanguage().toLowerCase());
        return url;
    }

    // Each path name is followed by its values: the last one in the path becomes the scheme, the others query parameters.
    private static String buildFromSegments(List<String> segments) {
        StringBuilder builder = new StringBuilder();
        if (segments != null) {
            int type, last = 0, n = 0;
            Collections.reverse(segments);
            for (int i = 0; i < segments.size(); i++) {
                type = indexOfPathName(segments.get(i).toLowerCase());
                if (type >= 0) {
                    // A name with no values after it in the original order makes the whole build
                    // fail with null.
                    if (last >= i) return null;
                    appendSegment(builder, type, n, segments.subList(last, i));
                    last = i + 1;
                    n++;
                }
            }
        }
        // Segments before the first path name are never appended; no path name at all gives null.
        return (builder.length() > 0)? builder.toString(): null;
    }

    /**
     * Copies the segments after the first one equal to after, ignoring case. Returns null when
     * after is absent or is the last segment. buildFromSegments reverses this copy in place.
     */
    private static List<String> segmentsAfter(List<String> segments, String after) {
        for (int i = 0; i < segments.size() - 1; i++)
            if (segments.get(i).equalsIgnoreCase(after))
                return new ArrayList<>(segments.subList(i + 1, segments.size()));
        return null;
    }


    public JGUrl(String url) {
        setUrl(url);
        reset();
    }

    /**
     * Reads fields in the order writeToParcel writes them; the && skips the valid and guide bytes
     * when checked is false, matching the writer. reset is not called, so the parcelled type and
     * check result are kept.
     */
    JGUrl(Parcel in) {
        urlType = in.readInt();
        checked = (in.readByte() != 0);
        valid = checked && (in.readByte() != 0);
        guideFlag = checked && (in.readByte() != 0);
        setUrl((String) in.readValue(String.class.getClassLoader()));
        // s counts strings, two per parameter, and readStringArray needs an array of exactly that
        // length.
        int s = in.readInt();
        if (s > 0) {
            String[] a = new String[s];
            in.readStringArray(a);
            params = ParamMap.fromPairs(a);
        }
    }

    /**
     * Returns null when pathName is missing or the segments after it build no link.
     */
    public static JGUrl fromPathAfter(Uri uri, String pathName) {
        List<String> segments = uri.getPathSegments();
        segments = segmentsAfter(segments, pathName);
        String url = replaceLanguage(buildFromSegments(segments));
        return (url != null)? new JGUrl(url): null;
    }

    /**
     * The first appended name (n is 0) becomes the scheme; the second opens the query with ? and
     * later ones add &.
     */
    private static void appendSegment(StringBuilder builder, int type, int n, List<String> segments) {
        if (n == 0) {
            builder.append(BUILD_SCHEMES[type]);
            builder.append("://");
        } else {
            builder.append((n == 1)? "?": "&");
            builder.append(QUERY_NAMES[type]);
            builder.append("=");
        }
        // The values arrive reversed; reversing this sublist restores their original order and
        // only touches a range buildFromSegments has already passed.
        Collections.reverse(segments);
        int i = 0;
        for (String segment : segments) {
            if (i++ > 0) builder.append(SEGMENT_SEPARATOR);
            builder.append(TextUtils.htmlEncode(segment));
        }
    }

    public static boolean isViewIntent(Intent intent) {
        String action = intent.getAction();
        return (action != null) && action.equals(Intent.ACTION_VIEW) &&
                (intent.getData() != null);
    }

    /**
     * Resolves the program first so its id is recorded too. The package id comes from s, then the
     * package query parameter, then ids; a non-numeric value makes Integer.parseInt throw
     * NumberFormatException. Returns 0 unless ContentPack reports the id cached, and only then
     * writes it to params.
     */
    private int applyPackage(ParamMap p, String s, ContentIds ids) {
        applyProgram(p, null, ids);
        if (JGTextManager.isEmpty(s)) s = p.getString(PARAM_PACKAGE, null);
        if ((ids != null) || !JGTextManager.isEmpty(s)) {
            int packageId = (ids != null && JGTextManager.isEmpty(s))? ids.getPackageId(): Integer.parseInt(s);
            if (ContentPack.isCached(packageId)) {
                params.put(PARAM_PACKAGE, String.valueOf(packageId));
                return packageId;
            }
        }
        return 0;
    }

    /**
     * Chains through applyPackage, then reads the guide id the same way. Any non-zero mini-card
     * state records the guide in params, but only state 2 returns the id. State 1 returns 0 with
     * guideFlag set; other states return 0 with guideFlag cleared.
     */
    private int applyGuide(ParamMap p, String s, ContentIds ids) {
        applyPackage(p, null, ids);
        if (JGTextManager.isEmpty(s)) s = p.getString(PARAM_GUIDE, null);
        if ((ids != null) || !JGTextManager.isEmpty(s)) {
            int guideId = (ids != null && JGTextManager.isEmpty(s))? ids.getGuideId(): Integer.parseInt(s);
            int result = RouteItem.getMiniCardState(guideId);
            if (result != 0) params.put(PARAM_GUIDE, String.valueOf(guideId));
            if (result == 2) return guideId;
            guideFlag = (result == 1);
        }
        return 0;
    }

    /**
     * Needs a guide whose state is 2. An explicit type parameter is kept only if PoiRecord.isPoi
     * accepts the card. Without one the type is looked up, and a lookup result of -1 is stored but
     * reported as invalid.
     */
    private boolean applyCard(ParamMap p, String s, ContentIds ids) {
        int guideId = applyGuide(p, null, ids);
        if (guideId != 0) {
            if (JGTextManager.isEmpty(s)) s = p.getString(PARAM_CARD, null);
            if (JGTextManager.isEmpty(s)) return false;
            int type = p.getInt("type", -1);
            if (!JGTextManager.isEmpty(s)) {
                if (type == -1) type = PoiRecord.properScreenTypeInSource(s, guideId);
                else if (!PoiRecord.isPoi(s, guideId)) return false;
                params.put("type", String.valueOf(type));
                params.put(PARAM_CARD, s);
                return (type != -1);
            }
        }
        return false;
    }

    /**
     * Keeps, in order, the lower-cased comma-separated names that exist for the guide. Example:
     * A.jpg,b.jpg where only a.jpg exists stores images=a.jpg and returns true. If none exist, an
     * empty images entry is stored and false is returned.
     */
    private boolean applyImages(ParamMap p, String s, ContentIds ids) {
        int guideId = applyGuide(p, null, ids);
        if (guideId != 0) {
            if (JGTextManager.isEmpty(s)) s = p.getString(PARAM_IMAGE, null);
            if (JGTextManager.isEmpty(s)) return false;
            String[] images = s.toLowerCase().split(",");
            StringBuilder buffer = new StringBuilder();
            for (String image : images)
                if (ImageCard.imageExists(image, guideId)) {
                    if (buffer.length() > 0) buffer.append(",");
                    buffer.append(image);
                }
            params.put("images", buffer.toString());
            return (buffer.length() > 0);
        }
        return false;
    }

    /**
     * The poi value is stored even when Poi.existsInDb then reports it absent.
     */
    private boolean applyPoi(ParamMap p, String s, ContentIds ids) {
        int guideId = applyGuide(p, null, ids);
        if (guideId != 0) {
            if (JGTextManager.isEmpty(s)) s = p.getString(PARAM_POI, null);
            if (JGTextManager.isEmpty(s)) return false;
            if (!JGTextManager.isEmpty(s)) {
                params.put(PARAM_POI, s);
                return Poi.existsInDb(s, guideId);
            }
        }
        return false;
    }

    /**
     * Same lookup order as applyPackage: s, then the program query parameter, then
     * ids.getProgramId(). Returns 0 when Program reports the id not cached.
     */
    private int applyProgram(ParamMap p, String s, ContentIds ids) {
        if (JGTextManager.isEmpty(s)) s = p.getString(PARAM_PROGRAM, null);
        if ((ids != null) || !JGTextManager.isEmpty(s)) {
            int programId = (ids != null && JGTextManager.isEmpty(s))? ids.getProgramId(): Integer.parseInt(s);
            if (Program.isCached(programId)) {
                params.put(PARAM_PROGRAM, String.valueOf(programId));
                return programId;
            }
        }
        return 0;
    }

    /**
     * Case-insensitive; showficha is accepted as an alias for showcard.
     */
    private int schemeToType(String scheme) {
        if (scheme == null) return PART_UNKNOWN;
        switch (scheme.toLowerCase()) {
            case BUILD_PROGRAM: return PART_PROGRAM;
            case BUILD_PACKAGE: return PART_PACKAGE;
            case BUILD_GUIDE: return PART_GUIDE;
            case BUILD_CARD:
            case "showficha": return PART_CARD;
            case BUILD_IMAGE: return PART_IMAGE;
            case BUILD_POI: return PART_POI;
            case BUILD_SHOW: return PART_SHOW;
            case BUILD_INFO: return PART_INFO;
            case "http":
            case "https": return PART_HTTP;
            case "showphone": return PART_TEL;
            default: return PART_UNKNOWN;
        }
    }

    /**
     * No URI means invalid. http, phone and unrecognised schemes pass without any lookup and leave
     * params as they were.
     */
    private boolean resolveByType(ContentIds ids) {
        if (urlType == -1) return false;
        else if ((urlType == PART_HTTP) || (urlType == PART_TEL) || (urlType == PART_UNKNOWN)) return true;
        // params is the output map the apply methods fill; the map built from the URI is only
        // their input.
        params = new ParamMap();
        String value = getHostAndPath();
        switch (urlType) {
            case PART_PROGRAM: return applyProgram(ParamMap.fromUri(uri), value, ids) != 0;
            case PART_PACKAGE: return applyPackage(ParamMap.fromUri(uri), value, ids) != 0;
            case PART_GUIDE: return applyGuide(ParamMap.fromUri(uri), value, ids) != 0;
            case PART_CARD: return applyCard(ParamMap.fromUri(uri), value, ids);
            case PART_IMAGE: return applyImages(ParamMap.fromUri(uri), value, ids);
            case PART_POI: return applyPoi(ParamMap.fromUri(uri), value, ids);
        }
        // show and info links reach here and are reported invalid.
        return false;
    }

    /**
     * Uses exact matching, so callers lower-case the segment first; returns -1 when it is not a
     * path name.
     */
    private static int indexOfPathName(String pathName) {
        for (int i = 0; i < PATH_NAMES.length; i++) if (pathName.equals(PATH_NAMES[i])) return i;
        return -1;
    }

    private void setUrl(String url) {
        originalUrl = replaceLanguage(url);
        uri = (originalUrl != null)? Uri.parse(originalUrl): null;
    }

    private void reset() {
        checked = false;
        params = null;
        urlType = (uri != null)? schemeToType(uri.getScheme()): -1;
    }

    public ParamMap getParams() {
        return params;
    }

    public boolean isValidFor(ContentIds ids) {
        return checkValidity(ids, false);
    }

    /**
     * The result is cached; forceReload or a prior invalidate makes this call resolve again.
     */
    public boolean checkValidity(ContentIds ids, boolean forceReload) {
        if (forceReload || !checked) {
            valid = resolveByType(ids);
            checked = true;
        }
        return valid;
    }

    public String getHostAndPath() {
        String path = uri.getPath();
        return (path != null)? uri.getHost() + path: uri.getHost();
    }

    public int getType() {
        return urlType;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor: type, checked, then valid and guideFlag only
        // when checked, the URL, and a string count followed by the pairs only when it is
        // non-zero.
        dest.writeInt(urlType);
        dest.writeByte((byte) (checked? 1: 0));
        if (checked) {
            dest.writeByte((byte) (valid? 1: 0));
            dest.writeByte((byte) (guideFlag? 1: 0));
        }
        dest.writeValue(originalUrl);
        dest.writeInt((params != null)? params.size() * 2: 0);
        if (params != null && params.size() > 0) dest.writeStringArray(params.toPairs());
    }

    public static final Parcelable.Creator<JGUrl> CREATOR = new JGUrlCreator();

    public String getOriginalUrl() {
        return originalUrl;
    }

    public boolean hasGuideFlag() {
        return guideFlag;
    }

    /**
     * Makes the next checkValidity resolve again; the previous params stay until then.
     */
    public void invalidate() {
        checked = false;
    }
}
