/*
 * Central text and formatting service for an Android app, kept as a process-wide singleton that
 * init creates. It maps the public int fields of a given id class to lowercase names and resolves
 * those names to strings, first through a stack of pushed translation maps and then through
 * Resources. At construction it uses that lookup to load format templates for distances,
 * coordinates, elevations, times and track summaries. Fonts found in the assets fonts folder are
 * loaded once and swapped into HTML-parsed text by family name. Static helpers cover token
 * replacement, HTML parsing and escaping, splitting and stream reading, and instance methods build
 * toasts and dialogs from key suffixes.
 */
package com.meldetec.library.extensions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

@SuppressWarnings({"WeakerAccess", "UnusedDeclaration", "unused", "OctalInteger"})
public class JGTextManager {
    // At most one fraction digit with trailing zeros dropped, so 12.0 gives "12" and 12.34 gives
    // "12.3"; the decimal separator follows the default locale.
    private static final DecimalFormat oneDecimalFormat = new DecimalFormat("#.#");
    private static final DecimalFormat twoDecimalFormat = new DecimalFormat("#.##");
    // Set once by init and null until then; the static helpers check it and fall back to plain
    // behaviour when it is absent.
    private static JGTextManager instance;
    // Lowercased field name to resource id, filled by loadIdFields; namesById is the reverse map
    // that getStringById relies on.
    private HashMap<String, Integer> idsByName;
    private SparseArray<String> namesById;
    // Always the top entry of loadedTranslations, or null when that stack is empty; getString
    // consults it before Resources.
    private HashMap<String, String> currentTranslations;
    private ArrayList<HashMap<String, String>> loadedTranslations;
    private Resources resources;
    // Uppercased value of the "language" key, which seeds the four language fields below and is
    // the preferred match in pickLanguage.
    private String language;
    // Templates loaded by loadUnits and passed to String.format, so their specifiers must match
    // the arguments given; latLonUnit, for example, receives degrees, minutes, seconds and
    // quadrant.
    private String slopeUnit;
    private String distanceUnitM;
    private String distanceUnitKm;
    private String distanceUnitNumberKm;
    private String latitudeUnitN;
    private String latitudeUnitS;
    private String longitudeUnitW;
    private String longitudeUnitE;
    private String latLonUnit;
    private String gpsUnit;
    private String timeUnitMin;
    private String timeUnitH;
    private String timeUnitHMin;
    // Three templates from guide_track_info_0 to _2, indexed by the case that formatTrackStat
    // picks.
    private String[] trackInfoKeys = new String[3];
    // Placeholder/value pairs; the values are filled in by formatTrackStat
    private String[] trackStatKeys = new String[]{"recorridoKm",
            null, "recorridoMin", null};
    // Ten labels loaded from guide_difficulty_0 to guide_difficulty_9.
    private String[] difficultyLabels = new String[10];

    // All four start equal to language; the setters below replace them through pickLanguage.
    private String mainLanguage;
    private String fallbackLanguage;
    private String suffixLanguage;
    private String defaultLanguage;
    // Font file base name to Typeface; null when the fonts folder cannot be listed.
    private HashMap<String, Typeface> fonts;

    // Fonts are loaded before the lookup tables, so applyCustomFonts can already see them when
    // instance is later set.
    public JGTextManager(Context context, Class idClass) {
        loadFonts(context);
        initFromContext(context, idClass);
    }

    // With a manager present, only resource references are resolved, through their field name and
    // translate; a literal string attribute has resource id 0, so it yields null. Without a
    // manager the raw attribute string is returned.
    public static String getTypedString(TypedArray attrs, int index) {
        return (instance != null) ?
                instance.getStringById(attrs.getResourceId(attrs.getIndex(index), 0)) :
                attrs.getString(attrs.getIndex(index));
    }

    // Only the first call builds the instance; later calls are ignored, even with a different
    // context or id class.
    public static void init(Context context, Class idClass) {
        if (instance == null) {
            instance = new JGTextManager(context, idClass);
        }
    }

    public static JGTextManager getInstance() {
        return instance;
    }

    // Trims every line and joins the lines with single spaces, so "a\n  b " becomes "a b"; text
    // without a newline is returned untouched and untrimmed.
    @SuppressWarnings("ConstantConditions")
    public static String collapseLines(String s) {
        if (s == null) {
            return null;
        }
        String[] lines = s.split("\n");
        if (lines.length > 1) {
            StringBuilder builder = new StringBuilder(s.length());
            for (String line : lines) {
                if (builder.length() > 0) {
                    builder.append(" ");
                }
                builder.append(line.trim());
            }
            s = builder.toString();
        }
        return s;
    }

    public static Boolean isEmpty(String s) {
        return (s == null || s.length() == 0);
    }

    // The ampersand is replaced first so that the entities added by the later replacements are not
    // escaped a second time.
    public static String escapeHtml(String html) {
        return html.replace("&", "&amp;")
                .replace("\"", "&quot;")
                .replace("'", "&#x27;")
                .replace(">", "&gt;")
                .replace("<", "&lt;");
    }

    // Null or empty input returns null. The result is cast to Spannable so that spans can be
    // swapped in place, and custom fonts are applied only once the manager exists.
    public static Spannable fromHtml(String htmlString) {
        Spannable s = null;
        if (htmlString != null && htmlString.length() > 0) {
            if (Build.VERSION.SDK_INT >= 24) {
                //noinspection ConstantConditions
                s = (Spannable) Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY);
            } else {
                //noinspection deprecation
                s = (Spannable) Html.fromHtml(htmlString);
            }
            if (instance != null) {
                instance.applyCustomFonts(s);
            }
        }
        return s;
    }

    // Reads alternating key/value entries, so {"a","1","b","2"} gives a=1 and b=2; a null or
    // odd-length array returns null instead of a map.
    public static ParamMap toMap(String[] attrs) {
        ParamMap map = null;

        int size;
        if (attrs != null && (attrs.length % 2 == 0)) {
            size = attrs.length / 2;
            map = new ParamMap(size);
            for (int i = 0; i < attrs.length; i += 2) {
                map.put(attrs[i], attrs[i + 1]);
            }
        }
        return map;
    }

    // Reads with the platform default charset and ends every line, including the last, with "\n";
    // a read error logs and returns null, and the reader is closed in either case.
    public static String readStream(InputStream inputStream) {
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        } catch (Exception e) {
            Log.e("JGTextManager", "Error reading from string, " + e.getMessage());
            sb = null;
        }
        try {
            br.close();
        } catch (IOException e) {
            Log.e("JGTextManager", "Error closing reader, " + e.getMessage());
        }
        return sb != null ? sb.toString() : null;
    }

    public static String stripAccents(String str) {
        // Lowercases first, then replaces each character found in original with the character at
        // the same position in ascii; both strings have 17 characters, so the positions line up.
        StringBuilder src = new StringBuilder(str.toLowerCase());
        String original = "áàäéèëíìïóòöúùüñç";
        String ascii = "aaaeeeiiiooouuunc";
        int i;
        int n = src.length();
        for (i = 0; i < n; i++) {
            int pos = original.indexOf(src.charAt(i));
            if (pos >= 0) {
                src.setCharAt(i, ascii.charAt(pos));
            }
        }
        return src.toString();
    }

    // Null source gives "" and null pairs returns source unchanged; pairs are read as
    // placeholder/replacement, and an odd trailing element is ignored because size is pairs.size()
    // / 2.
    public static String replaceTokensList(String source, List<String> pairs) {
        if (source == null) {
            return "";
        }

        if (pairs == null) {
            return source;
        }

        StringBuilder builder = new StringBuilder(source);
        String placeholder;
        String replacement;
        int size = pairs.size() / 2;
        int index;
        for (int i = 0; i < size; i++) {
            placeholder = pairs.get(i * 2);
            // A bare name such as "city" is searched as "$[city]"; a placeholder already starting
            // with "$" is matched literally.
            if (!placeholder.startsWith("$")) {
                placeholder = "$[" + placeholder + "]";
            }
            replacement = pairs.get(i * 2 + 1);
            index = -1;
            while (true) {
                // A start of -1 searches from the beginning; after each replacement the search
                // resumes at the start of the inserted text until no match remains.
                index = builder.indexOf(placeholder, index);
                if (index != -1) {
                    builder.replace(index, index + placeholder.length(), replacement);
                } else {
                    break;
                }
            }
        }
        return builder.toString();
    }

    // Same algorithm as replaceTokensList but with no null checks, so both source and paramPairs
    // must be non-null.
    public static String replaceTokensArray(String source, String[] paramPairs) {
        StringBuilder builder = new StringBuilder(source);
        String placeholder;
        String replacement;
        int size = paramPairs.length / 2;
        int index;
        for (int i = 0; i < size; i++) {
            placeholder = paramPairs[i * 2];
            if (!placeholder.startsWith("$")) {
                placeholder = "$[" + placeholder + "]";
            }
            replacement = paramPairs[i * 2 + 1];
            index = -1;
            while (true) {
                index = builder.indexOf(placeholder, index);
                if (index != -1) {
                    builder.replace(index, index + placeholder.length(), replacement);
                } else {
                    break;
                }
            }
        }
        return builder.toString();
    }

    // Appends "prefix:i" and line i pairs to dst and returns dst. Text is split only if it
    // contains a newline, so single-line text adds no lines. Carriage returns are removed before
    // splitting.
    public static List<String> appendNumberedLines(String prefix, String text, int minLines, List<String> dst) {
        String formatString = prefix + ":%d";
        String[] lines;

        if (prefix == null ||
                text == null || !text.contains("\n")) {
            lines = new String[0];
        } else {
            text = text.replace("\r", "");
            lines = text.split("\n");
        }

        for (int i = 0; i < lines.length; i++) {
            dst.add(String.format(formatString, i));
            dst.add(lines[i]);
        }

        // Padding always starts at index 1 whatever was added above; for "a\nb" with minLines 3
        // the entries are p:0,a, p:1,b, p:1,"", p:2,"".
        for (int i = 1; i < minLines; i++) {
            dst.add(String.format(formatString, i));
            dst.add("");
        }
        return dst;
    }

    private void loadFonts(Context context) {
        AssetManager am = context.getAssets();
        String[] list;
        try {
            // Lists assets/fonts; a listing error or a null listing leaves fonts null, which
            // getTypeface and applyCustomFonts treat as no custom fonts.
            list = am.list("fonts");
            if (list != null) {
                fonts = new HashMap<>(list.length, 1.0f);
                for (String filename : list) {
                    Typeface typeFace = Typeface.createFromAsset(am, "fonts/" + filename);
                    if (typeFace != null) {
                        int dotPos = filename.lastIndexOf('.');
                        // "Roboto.ttf" is stored as "Roboto"; a name whose only dot is at position
                        // 0, such as ".x", is stored whole.
                        if (dotPos > 0) {
                            fonts.put(filename.substring(0, dotPos), typeFace);
                        } else {
                            fonts.put(filename, typeFace);
                        }
                    }
                }
            } else {
                fonts = null;
            }
        } catch (IOException e) {
            Log.e("JGTextView", "Fonts folder doesn't exits");
            fonts = null;
        }
    }

    // Replaces each TypefaceSpan from the parsed HTML whose family names a loaded font with a
    // CustomTypeFaceSpan over the same range; spans naming unknown families stay as they are.
    private void applyCustomFonts(Spannable s) {
        if (fonts == null) {
            return;
        }
        TypefaceSpan[] spans = s.getSpans(0, s.length(), TypefaceSpan.class);
        for (TypefaceSpan span : spans) {
            CustomTypeFaceSpan typeFaceSpan = new CustomTypeFaceSpan(span.getFamily());
            if (typeFaceSpan.hasTypeface()) {
                int start = s.getSpanStart(span);
                int end = s.getSpanEnd(span);
                s.removeSpan(span);
                //noinspection WrongConstant
                s.setSpan(typeFaceSpan, start, end, 0);
            }
        }
    }

    // Takes every public int field of idClass, static ones included, and stores lowercased name to
    // value in both directions; two fields with the same lowercased name or the same value
    // overwrite each other, and the last one read wins.
    private void loadIdFields(Class idClass) {
        Field[] fields = idClass.getFields();
        idsByName = new HashMap<>(fields.length);
        namesById = new SparseArray<>(fields.length);
        String name;
        int value;
        for (Field field : fields) {
            if (field.getType() == Integer.TYPE) {
                try {
                    // Lowercased so that the lowercased keys from getString find them.
                    name = field.getName().toLowerCase();
                    value = field.getInt(field);
                    idsByName.put(name, value);
                    namesById.put(value, name);
                } catch (IllegalAccessException e) {
                    Log.d("JGTextManager", "field invalid value or null " + field.getName());
                }
            }
        }
    }

    // Reads Resources only, skipping the translation stack, and neither lowercases the key nor
    // takes a default.
    private String findString(String key) {
        Integer id = idsByName.get(key);
        return id != null ?
                resources.getString(id) :
                null;
    }

    // Values above 100 are rounded into distanceUnitKm, so 150.4 gives 150; values up to 100 keep
    // one decimal in distanceUnitNumberKm, so 12.34 gives "12.3".
    private String formatTrackDistance(float distance) {
        if (distance > 100) {
            return String.format(distanceUnitKm, Math.round(distance));
        } else {
            return String.format(distanceUnitNumberKm, oneDecimalFormat.format(distance));
        }
    }

    // 45 gives timeUnitMin(45), 120 gives timeUnitH(2), and 125 gives timeUnitHMin(2, 5).
    private String formatTime(int totalMins) {
        if (totalMins < 60) {
            return String.format(timeUnitMin, totalMins);
        }
        int justMin = totalMins % 60;
        if (justMin == 0) {
            return String.format(timeUnitH, totalMins / 60);
        }
        return String.format(timeUnitHMin, totalMins / 60, justMin);
    }

    private void initFromContext(Context context, Class idClass) {
        // Resources and the id tables must exist before loadUnits, because every translate call
        // depends on them; at this point currentTranslations is still null, so the strings come
        // from Resources.
        resources = context.getResources();
        loadIdFields(idClass);
        loadUnits();
        language = translate("language").toUpperCase();
        mainLanguage = language;
        fallbackLanguage = language;
        suffixLanguage = language;
        defaultLanguage = language;
        loadedTranslations = new ArrayList<>();
    }

    // Resources lookup with a caller default, used by getString once the translation overlay
    // misses.
    private String lookupString(String key, String defaultValue) {
        Integer id = idsByName.get(key);
        return (id != null) ?
                resources.getString(id) :
                defaultValue;
    }

    // Returns the option that matches language, ignoring case, or else the first option,
    // uppercased; a null or empty list keeps language. With language "ES", ["en","es"] gives "ES",
    // and ["en","fr"] gives "EN".
    private String pickLanguage(List<String> options) {
        if (options != null && options.size() > 0) {
            for (String option : options) {
                if (option.equalsIgnoreCase(language)) {
                    return option.toUpperCase();
                }
            }
            return options.get(0).toUpperCase();
        }
        return language;
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public void setMainLanguage(List<String> options) {
        mainLanguage = pickLanguage(options);
    }

    public void setFallbackLanguage(List<String> options) {
        fallbackLanguage = pickLanguage(options);
    }

    public String selectSuffixLanguage(List<String> options) {
        suffixLanguage = pickLanguage(options);
        return suffixLanguage;
    }

    // Every template is resolved through translate, so a missing key leaves its field null.
    private void loadUnits() {
        slopeUnit = translate("global_slope_unit");
        distanceUnitM = translate("global_distance_unit_m");
        distanceUnitKm = translate("global_distance_unit_km");
        distanceUnitNumberKm = translate("global_distance_unit_number_km");
        latitudeUnitN = translate("global_latitude_unit_n");
        latitudeUnitS = translate("global_latitude_unit_s");
        longitudeUnitW = translate("global_longitude_unit_w");
        longitudeUnitE = translate("global_longitude_unit_e");
        latLonUnit = translate("global_lat_lon_unit");
        gpsUnit = translate("global_gps_unit");
        timeUnitH = translate("global_time_unit_h");
        timeUnitMin = translate("global_time_unit_min");
        timeUnitHMin = translate("global_time_unit_h_min");

        for (int i = 0; i < trackInfoKeys.length; i++) {
            trackInfoKeys[i] = translate("guide_track_info_" + i);
        }
        for (int i = 0; i < difficultyLabels.length; i++) {
            difficultyLabels[i] = translate("guide_difficulty_" + i);
        }
    }

    // Values below -9990 produce an empty string, so -9999 gives ""; other values are rounded and
    // put into distanceUnitM.
    @SuppressWarnings("SameParameterValue")
    String formatElevation(float elevation_m) {
        if (elevation_m < -9990) {
            return "";
        }
        return String.format(distanceUnitM, Math.round(elevation_m));
    }

    String formatDecimal(float number) {
        return oneDecimalFormat.format(number);
    }

    // Converts decimal degrees to degrees, minutes and rounded seconds; -41.3851 gives S, 41
    // degrees, 0.3851*60=23.106 so 23 minutes, and 0.106*60=6.36 so 6 seconds.
    public String formatLatitude(double latitude) {
        String quadrant;
        if (latitude < 0) {
            latitude = -latitude;
            quadrant = latitudeUnitS;
        } else {
            quadrant = latitudeUnitN;
        }
        int degrees = (int) latitude;
        double decimal = (latitude - degrees) * 60f;
        int minutes = (int) decimal;
        long seconds = Math.round((decimal - minutes) * 60f);
        return String.format(latLonUnit, degrees, minutes, seconds, quadrant);
    }

    public String formatLongitude(double longitude) {
        String quadrant;
        if (longitude < 0) {
            longitude = -longitude;
            quadrant = longitudeUnitW;
        } else {
            quadrant = longitudeUnitE;
        }
        int degrees = (int) longitude;
        double decimal = (longitude - degrees) * 60f;
        int minutes = (int) decimal;
        long seconds = Math.round((decimal - minutes) * 60f);
        return String.format(latLonUnit, degrees, minutes, seconds, quadrant);
    }

    // The parameters come in longitude-then-latitude order, but the template receives the
    // formatted latitude first.
    public String formatCoordinates(double longitude, double latitude) {
        return String.format(gpsUnit, formatLatitude(latitude), formatLongitude(longitude));
    }

    // Under 1000 gives whole metres (750 gives 750); above 50000 gives whole km (60000 gives 60);
    // above 10000 gives one decimal (12345 gives 12.3); anything else gives two decimals (5432
    // gives 5.43).
    public String formatDistance(float distance_m) {
        if (distance_m < 1000) {
            return String.format(distanceUnitM, Math.round(distance_m));
        } else if (distance_m > 50000) {
            return String.format(distanceUnitKm, Math.round(distance_m * 0.001f));
        } else if (distance_m > 10000) {
            return String.format(distanceUnitNumberKm, oneDecimalFormat.format(distance_m * 0.001f));
        } else {
            return String.format(distanceUnitNumberKm, twoDecimalFormat.format(distance_m * 0.001f));
        }
    }

    // Same thresholds as formatDistance but with fixed English text; the two decimal cases still
    // use the default-locale separator from DecimalFormat.
    public static String formatDistanceText(float distance_m) {
        if (distance_m < 1000) {
            return String.format(Locale.ENGLISH, "%d m",
                    Math.round(distance_m));
        } else if (distance_m > 50000) {
            return String.format(Locale.ENGLISH, "%d Km",
                    Math.round(distance_m * 0.001f));
        } else if (distance_m > 10000) {
            return String.format("%s Km", oneDecimalFormat.format(distance_m * 0.001f));
        } else {
            return String.format("%s Km", twoDecimalFormat.format(distance_m * 0.001f));
        }
    }

    // Chooses the template index: both values present gives 0, only desnivelente_m above 0.001
    // gives 1, and only tiempo_min above 0 gives 2; when neither is present the method returns
    // null. For example, (250, 95) gives index 0, with 250 and timeUnitHMin(1, 35) put into the
    // template.
    @SuppressWarnings("MagicNumber")

    public String formatTrackStat(float desnivelente_m, int tiempo_min) {
        int index;
        if (tiempo_min > 0) {
            if (desnivelente_m > 0.001f) {
                index = 0;
            } else {
                index = 2;
            }
        } else {
            if (desnivelente_m > 0.001f) {
                index = 1;
            } else {
                index = -1;
            }
        }
        // trackStatKeys is one shared array that is written before being read, so the writes and
        // the replacement are kept in one synchronized block.
        synchronized (this) {
            switch (index) {
                case 0:
                    trackStatKeys[1] = formatTrackDistance(desnivelente_m);
                    trackStatKeys[3] = formatTime(tiempo_min);
                    break;
                case 1:
                    trackStatKeys[1] = formatTrackDistance(desnivelente_m);
                    break;
                case 2:
                    trackStatKeys[3] = formatTime(tiempo_min);
                    break;
                default:
                    return null;
            }
            // Replaces "$[recorridoKm]" and "$[recorridoMin]" in the chosen template with slots 1
            // and 3.
            return replaceTokensArray(trackInfoKeys[index], trackStatKeys);
        }
    }

    // Id 0 gives null; an id that is not in namesById makes translate(null), which also returns
    // null.
    public String getStringById(int id) {
        return (id != 0) ?
                translate(namesById.get(id)) :
                null;
    }

    public String getStringByIdOr(int id, String alternative) {
        return (id != 0) ?
                getString(namesById.get(id), alternative) :
                alternative;
    }

    // Lowercases the key, then tries the current translation map, then Resources, then
    // defaultValue; a null key returns defaultValue at once.
    public String getString(String key, String defaultValue) {
        if (key == null) {
            return defaultValue;
        }
        key = key.toLowerCase();
        if (currentTranslations != null) {
            String s = currentTranslations.get(key);
            return s != null ?
                    s :
                    lookupString(key, defaultValue);
        }
        return lookupString(key, defaultValue);
    }

    public String translate(String key) {
        return getString(key, null);
    }

    // Drops everything up to and including the first "-", then lowercases, so "en-GB" becomes "gb"
    // and "FR" becomes "fr"; null input returns null.
    public List<String> stripPrefixes(List<String> values) {
        List<String> dst;
        if (values == null) {
            dst = null;
        } else {
            dst = new ArrayList<>(values.size());
            int prefIndex;
            for (String value : values) {
                prefIndex = value.indexOf("-");
                if (prefIndex != -1) {
                    value = value.substring(prefIndex + 1);
                }
                dst.add(value.toLowerCase());
            }
        }
        return dst;
    }

    // Each show method reads errorKey plus a suffix; here the message comes from "_message", with
    // "" when that key is missing. Nothing is shown for a null context.
    public void showToast(String errorKey, Context context, int toastType) {
        if (context != null) {
            Toast.makeText(context, getString(errorKey + "_message", ""), toastType).show();
        }
    }

    // The message template is formatted with params through String.format.
    public void showFormattedToast(String errorKey, Context context, int toastType, Object... params) {
        if (context != null) {
            Toast.makeText(context, String.format(getString(errorKey + "_message", ""), params), toastType).show();
        }
    }

    // Runs the message through replaceTokensArray with paramPairs.
    public void showTokenToast(String errorKey, Context context, int toastType, String... paramPairs) {
        if (context != null) {
            Toast.makeText(context, replaceTokensArray(getString(errorKey + "_message", ""), paramPairs), toastType).show();
        }
    }

    // The dialog cannot be cancelled, so it closes only through the OK button from "_ok".
    public void showAlert(final String errorKey, DialogInterface.OnClickListener onOk, Activity activity) {
        if (activity != null) {
            AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
            dlg.setMessage(getString(errorKey + "_message", ""));
            dlg.setTitle(translate(errorKey + "_title"));
            dlg.setPositiveButton(translate(errorKey + "_ok"), onOk);
            dlg.setCancelable(false);
            dlg.create().show();
        }
    }

    // Token replacement covers both the message and the title.
    public void showTokenAlert(final String errorKey, DialogInterface.OnClickListener onOk, Activity activity, String... paramPairs) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
        dlg.setMessage(replaceTokensArray(getString(errorKey + "_message", ""), paramPairs));
        dlg.setTitle(replaceTokensArray(getString(errorKey + "_title", ""), paramPairs));
        dlg.setPositiveButton(translate(errorKey + "_ok"), onOk);
        dlg.setCancelable(false);
        dlg.create().show();
    }

    // Yes and no labels come from "_yes" and "_no"; the message uses translate, so a missing
    // message key gives null rather than "".
    public void showConfirm(final String errorKey, DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel, Activity activity) {
        if (activity != null) {
            AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
            dlg.setMessage(translate(errorKey + "_message"));
            dlg.setTitle(getString(errorKey + "_title", ""));
            dlg.setPositiveButton(translate(errorKey + "_yes"), onOk);
            dlg.setNegativeButton(translate(errorKey + "_no"), onCancel);
            dlg.setCancelable(false);
            dlg.create().show();
        }
    }

    public void showFormattedConfirm(final String errorKey, DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel, Activity activity, Object... paramPairs) {
        if (activity != null) {
            AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
            dlg.setMessage(String.format(getString(errorKey + "_message", ""), paramPairs));
            dlg.setTitle(translate(errorKey + "_title"));
            dlg.setPositiveButton(translate(errorKey + "_yes"), onOk);
            dlg.setNegativeButton(translate(errorKey + "_no"), onCancel);
            dlg.setCancelable(false);
            dlg.create().show();
        }
    }

    public void showTokenConfirm(final String errorKey, DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel, Activity activity, String... paramPairs) {
        if (activity != null) {
            AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
            dlg.setMessage(replaceTokensArray(getString(errorKey + "_message", ""), paramPairs));
            dlg.setTitle(replaceTokensArray(getString(errorKey + "_title", ""), paramPairs));
            dlg.setPositiveButton(translate(errorKey + "_yes"), onOk);
            dlg.setNegativeButton(translate(errorKey + "_no"), onCancel);
            dlg.setCancelable(false);
            dlg.create().show();
        }
    }

    // Pushes a map that becomes the first place getString looks; it stays active until popped or
    // covered by a later push.
    public void pushTranslations(HashMap<String, String> translation) {
        loadedTranslations.add(translation);
        currentTranslations = translation;
    }

    // Removes the top map and makes the one below it active, or null when none remain; popping an
    // empty stack only logs.
    public void popTranslations() {
        if (loadedTranslations.size() > 0) {
            loadedTranslations.remove(loadedTranslations.size() - 1);
            if (loadedTranslations.size() > 0) {
                currentTranslations = loadedTranslations.get(loadedTranslations.size() - 1);
            } else {
                currentTranslations = null;
            }
        } else {
            Log.e("JGTextManager", "Try to pop loadedCodes on an empty loadedTranslationsCodes");
        }
    }

    // Keys are font file names without extension; a null name or missing fonts gives null.
    public Typeface getTypeface(String typefaceName) {
        if (typefaceName == null) {
            return null;
        }
        return (fonts != null) ?
                fonts.get(typefaceName) :
                null;
    }

    public String getMainLanguage() {
        return mainLanguage;
    }

    // For example, "title" with suffixLanguage "ES" gives "titleES".
    public String appendLanguage(String key) {
        return key + suffixLanguage;
    }

    public String appendFallbackLanguage(String key) {
        return key + fallbackLanguage;
    }

    // Adds the suffix language and "_res", so "title" gives "titleES_res".
    public String getResourceKey(String key) {
        return key + suffixLanguage + "_res";
    }

    public String getFallbackResourceKey(String key) {
        return key + fallbackLanguage + "_res";
    }

    // Parses the Resources string for key as an int, so "18" gives 18; a missing key or text that
    // cannot be parsed returns defaultValue.
    public int getFontSize(String key, int defaultValue) {
        String s = findString(key);
        if (s != null) {
            try {
                defaultValue = Integer.parseInt(s);
            } catch (Exception e) {
                Log.e("JGTextManager", "font size in strings " + key + " doesn't exists");
            }
        }
        return defaultValue;

    }

    // The separator is a regular expression for String.split. Blank pieces are skipped, so "1,
    // 2,,3" with "," gives [1, 2, 3]. Empty input, or no pieces left, gives null, and a
    // non-numeric piece throws NumberFormatException.
    public static ArrayList<Integer> splitToIntegers(String values, String separator) {
        List<String> split;
        if (JGTextManager.isEmpty(values)) {
            return null;
        }
        split = Arrays.asList(values.split(separator));
        ArrayList<Integer> result = new ArrayList<>(split.size());
        for (String s : split) {
            s = s.trim();
            if (s.length() > 0) {
                result.add(Integer.parseInt(s));
            }
        }
        return result.size() > 0 ?
                result : null;
    }

    // Same splitting rules as splitToIntegers, keeping the trimmed strings.
    public static ArrayList<String> splitToStrings(String values, String separator) {
        List<String> split;
        if (JGTextManager.isEmpty(values)) {
            return null;
        }
        split = Arrays.asList(values.split(separator));
        ArrayList<String> result = new ArrayList<>(split.size());
        for (String s : split) {
            s = s.trim();
            if (s.length() > 0) {
                result.add(s);
            }
        }
        return result.size() > 0 ?
                result : null;
    }
    
    // Span that draws with a font from the enclosing manager's fonts map when the family matches
    // one, and otherwise behaves like a plain TypefaceSpan.
    @SuppressLint("ParcelCreator")
    private class CustomTypeFaceSpan extends TypefaceSpan {
        private Typeface typeface;

        CustomTypeFaceSpan(String familyName) {
            super(familyName);
            typeface = (fonts != null) ?
                    fonts.get(familyName) :
                    null;
        }

        /**
         * Bold and italic are imitated from the typeface style through fake bold and a -0.25 skew,
         * since the Paint only receives the typeface itself.
         */
        private void applyFont(Paint paint) {
            int style = typeface.getStyle();
            paint.setFakeBoldText((style & Typeface.BOLD) != 0);
            if ((style & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(-0.25f);
            }
            paint.setSubpixelText(true);
            paint.setTypeface(typeface);
        }

        /**
         * applyCustomFonts swaps in this span only when this returns true.
         */
        private boolean hasTypeface() {
            return (typeface != null);
        }

        /**
         * Both draw and measure apply the same font, so measured widths match the drawn text.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            if (typeface != null) {
                applyFont(ds);
            } else {
                super.updateDrawState(ds);
            }
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            if (typeface != null) {
                applyFont(paint);
            } else {
                super.updateMeasureState(paint);
            }
        }
    }
}
