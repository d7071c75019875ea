/*
 * Holds the app's static helpers and the settings that the rest of the app reads and writes.
 * Strings by key come from a tab-separated asset, which is parsed once into a map. The formatters
 * turn internal values (meters, meters per second, seconds per meter, degrees Celsius,
 * kilocalories) into display text. They read distanceUnit, useCelsius and the other static
 * settings at each call, so their output changes as soon as those fields are reassigned. Most
 * methods are one-line aliases that forward to one implementation, so a change to that
 * implementation changes every alias. The Android helpers for assets, preferences, files, intents
 * and windows go through appContext, which must be set before they run.
 */
package com.lanteza.meter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The app's shared helpers: strings by key, formatting, unit conversion, validity checks, views,
 * files and the settings that the whole app reads. Utils is the same class under a second name.
 */
abstract class AppUtils {


    // ---------------------------------------------------------------------------------------
    // Strings by key: the English table shipped in assets/strings-en.txt, one "key<TAB>text"
    // a line (\n and \t escaped). A key that the table lacks reads as itself.

    private static final String STRINGS_ASSET = "strings-en.txt";
    /**
     * Starts null and is filled by stringTable on first use. It is never cleared, so the table
     * read from the asset stays in place for the rest of the process.
     */
    private static Map<String, String> strings;

    /**
     * Synchronized, so two threads that ask at the same time do not both parse the asset; every
     * later call returns the cached map. When the asset cannot be read, the map stays empty and
     * every key then reads as itself.
     */
    private static synchronized Map<String, String> stringTable() {
        if (strings == null) {
            Map<String, String> table = new HashMap<>();
            String text = readAsset(STRINGS_ASSET);
            if (text != null) {
                // Each line is one entry. A line without a tab is skipped by the tab > 0 test, and
                // so is a line whose tab is its first character, since that would give an empty
                // key.
                for (String line : text.split("\n")) {
                    int tab = line.indexOf('\t');
                    if (tab > 0) {
                        // Only the first tab separates key from text, so any later tabs stay part
                        // of the text. The two replace calls turn the two-character escapes
                        // backslash-n and backslash-t back into a real newline and tab. A key that
                        // appears on two lines keeps the text of the later line, because put
                        // overwrites.
                        table.put(line.substring(0, tab), line.substring(tab + 1).replace("\\n", "\n").replace("\\t", "\t"));
                    }
                }
            }
            // Assigned only after the map is complete, so no caller can see a half-filled table.
            strings = table;
        }
        return strings;
    }

    /**
     * A null key gives an empty string. A key that the table lacks comes back unchanged, so a
     * missing translation shows the key itself instead of failing; e.g. a lookup of an unknown key
     * returns that same key.
     */
    static String localizedString(String key) {
        if (key == null) {
            return "";
        }
        String value = stringTable().get(key);
        return value != null ? value : key;
    }

    /**
     * This and the following aliases all forward to localizedString and behave exactly the same,
     * including the fallback to the key.
     */
    static String localize(String key) { return localizedString(key); }
    static String localized(String key) { return localizedString(key); }
    static String getString(String key) { return localizedString(key); }
    static String getLocalizedString(String key) { return localizedString(key); }
    static String getLocalized(String key) { return localizedString(key); }
    static String getLocalizedText(String key) { return localizedString(key); }
    static String translate(String key) { return localizedString(key); }
    static String label(String key) { return localizedString(key); }
    static String getLabel(String key) { return localizedString(key); }
    static String getTitle(String key) { return localizedString(key); }
    static String getStringResource(String key) { return localizedString(key); }


    // ---------------------------------------------------------------------------------------
    // Formatting. Numbers are written with US digits, since the same texts go into files.

    static String format(String format, Object... args) {
        // Locale.US keeps the decimal point a dot and the digits ASCII whatever the device
        // language. For example, format("%.1f", 2.5) gives 2.5 even on a device set to German,
        // which matters because the same texts are written into export files.
        return String.format(Locale.US, format, args);
    }

    /**
     * These aliases all forward to format and so use Locale.US too. The formatNumber forms box a
     * single value before formatting it.
     */
    static String formatString(String format, Object... args) { return format(format, args); }
    static String formatText(String format, Object... args) { return format(format, args); }
    static String formatValue(String format, Object... args) { return format(format, args); }
    static String formatNumber(String format, double value) { return format(format, value); }
    static String formatNumber(String format, int value) { return format(format, value); }

    /** text, then separator and the formatted part; a blank text gives the part alone. */
    static String appendFormatted(String text, String separator, String format, Object... args) {
        // Formats first and joins afterwards, so a format that produces an empty string leaves
        // text unchanged, and no separator is added.
        return appendText(text, separator, format(format, args));
    }

    static String appendFormat(String text, String separator, String format, Object... args) { return appendFormatted(text, separator, format, args); }
    static String appendParam(String text, String separator, String format, Object... args) { return appendFormatted(text, separator, format, args); }
    static String appendValue(String text, String separator, String format, Object... args) { return appendFormatted(text, separator, format, args); }

    /** Joins two texts with separator; an empty side is dropped along with the separator. */
    static String appendText(String text, String separator, String part) {
        // hasText counts only null and zero length as empty, so a text made only of blanks still
        // counts as present and gets the separator. For example, appendText("", ", ", "Weather")
        // gives Weather, and appendText("Distance", ", ", "Weather") gives Distance, Weather.
        if (!hasText(text)) {
            // With an empty text, a null part becomes "" rather than null, so callers can always
            // append to the result.
            return part != null ? part : "";
        }
        if (!hasText(part)) {
            return text;
        }
        return text + separator + part;
    }

    /**
     * The aliases from here down to concat all forward to appendText, and so drop an empty side
     * together with its separator.
     */
    static String appendLine(String text, String separator, String part) { return appendText(text, separator, part); }
    static String appendPart(String text, String separator, String part) { return appendText(text, separator, part); }
    static String appendWithSeparator(String text, String separator, String part) { return appendText(text, separator, part); }
    static String joinWithSeparator(String text, String separator, String part) { return appendText(text, separator, part); }
    static String joinWith(String text, String separator, String part) { return appendText(text, separator, part); }
    static String join(String text, String separator, String part) { return appendText(text, separator, part); }
    static String concat(String text, String separator, String part) { return appendText(text, separator, part); }

    /**
     * Each element goes through StringBuilder.append, so a null element shows as the word null.
     * The separator is added only once the builder holds something, so an element that prints as
     * empty at the very start gets no separator before the next one.
     */
    static String join(List<?> values, String separator) {
        StringBuilder builder = new StringBuilder();
        for (Object value : values) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(value);
        }
        return builder.toString();
    }

    // ---------------------------------------------------------------------------------------
    // Text checks and pieces

    static boolean hasText(CharSequence text) { return text != null && text.length() > 0; }
    static boolean isNotEmpty(String text) { return hasText(text); }
    static boolean isNonEmpty(String text) { return hasText(text); }
    static boolean isPresent(String text) { return hasText(text); }
    static boolean isEmpty(CharSequence text) { return !hasText(text); }
    static boolean isEmptyString(String text) { return !hasText(text); }
    static boolean isNullOrEmpty(String text) { return !hasText(text); }
    /**
     * Unlike isEmpty, also treats text made only of white space as empty, because it trims before
     * it checks.
     */
    static boolean isBlank(String text) { return text == null || text.trim().isEmpty(); }
    static boolean isNotBlank(String text) { return !isBlank(text); }
    /**
     * Turns "" into null and leaves any other text, including blanks, unchanged.
     */
    static String nullIfEmpty(String text) { return hasText(text) ? text : null; }
    static int lengthOf(String text) { return text != null ? text.length() : 0; }
    static int textLength(String text) { return lengthOf(text); }
    static int stringLength(String text) { return lengthOf(text); }
    /**
     * A null text passes through as null instead of throwing.
     */
    static String trim(String text) { return text != null ? text.trim() : null; }
    static String trimValue(String text) { return trim(text); }
    static String normalize(String text) { return text != null ? text.trim() : null; }

    /** Removes one pair of surrounding double quotes and blanks. */
    static String unquote(String text) {
        // Calls trim without a null check, so text must not be null. The quotes are removed only
        // when both ends carry one, and the text holds at least two characters. Blanks inside the
        // quotes stay, e.g. a quoted " a " gives " a ".
        String value = text.trim();
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }
        return value;
    }

    /** Collapses runs of white space to single blanks and trims the ends. */
    static String normalizeSpaces(String text) { return text != null ? text.trim().replaceAll("\\s+", " ") : null; }
    /**
     * Forwards to normalizeSpaces, which trims first and then replaces each run of white space
     * with one blank, e.g. "a \t b" gives "a b".
     */
    static String normalizeInput(String text) { return normalizeSpaces(text); }

    /**
     * Null passes through. A text no longer than length comes back as it is; a longer one is cut
     * to its first length characters.
     */
    static String truncate(String text, int length) {
        return text != null && text.length() > length ? text.substring(0, length) : text;
    }

    static String firstChars(String text, int count) { return truncate(text, count); }
    /**
     * start is capped at the text's length, so a start past the end gives an empty string instead
     * of an exception. start must not be negative, and text must not be null.
     */
    static String substring(String text, int start) { return text.substring(Math.min(start, text.length())); }
    static String substringFrom(String text, int start) { return substring(text, start); }

    /** The part of text at first (start) for second (length) characters. */
    static String substring(String text, IntPair range) { return text.substring(range.first, range.first + range.second); }
    /**
     * Forwards to the range form of substring, so it returns range.second characters from
     * range.first, not a single character.
     */
    static String charAt(String text, IntPair range) { return substring(text, range); }
    /** The text from the index on: speakDigits stops where only zeros are left. */
    static String getCharAsString(String text, int index) { return text.substring(index); }

    /**
     * Keeps the text before range.first and the text after range.first + range.second, and puts
     * the replacement between them. For example, "abcdef" with (1, 2) and "X" gives "aXdef". The
     * range must lie within the text.
     */
    static String replaceAt(String text, IntPair range, String replacement) {
        return text.substring(0, range.first) + replacement + text.substring(range.first + range.second);
    }

    /**
     * Where text has found, as (start, length); Integer.MAX_VALUE as the start when it does not.
     */
    static IntPair indexOf(String text, String found) {
        // A null text counts as not found. found must not be null, because its length is taken in
        // the next line.
        int index = text != null ? text.indexOf(found) : -1;
        // The length part is found's length even when it is absent, so callers must test the start
        // against Integer.MAX_VALUE before using the range.
        return IntPair.of(index >= 0 ? index : Integer.MAX_VALUE, found.length());
    }


    /** The range of found in text; location is Integer.MAX_VALUE when absent. */
    static TextRange rangeOf(String text, String found) {
        // Copies the pair into a TextRange unchanged, so an absent text again shows as location
        // Integer.MAX_VALUE.
        IntPair pair = indexOf(text, found);
        return new TextRange(pair.first, pair.second);
    }

    /**
     * The immutable location and length pair that rangeOf returns.
     */
    static final class TextRange {
        final int location;
        final int length;

        TextRange(int location, int length) {
            this.location = location;
            this.length = length;
        }
    }

    /**
     * Pattern.quote makes the separator match literally, so "." or "|" split as plain characters
     * and not as regex syntax. String.split drops trailing empty pieces, e.g. "a,b,," with ","
     * gives two pieces.
     */
    static String[] split(String text, String separator) { return text.split(Pattern.quote(separator)); }
    static String[] splitString(String text, String separator) { return split(text, separator); }

    /** True when text holds a digit other than zero, e.g. "0:01" but not "0:00". */
    static boolean hasNonZeroDigit(String text) {
        // Only the ASCII digits one to nine count, so a null or empty text, or one with only
        // zeros, gives false.
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c >= '1' && c <= '9') {
                    return true;
                }
            }
        }
        return false;
    }

    /** Letters and digits in a name; blanks and punctuation do not count. */
    static int countNameChars(String text) {
        // Character.isLetterOrDigit follows Unicode, so letters of any script count. For example,
        // "Run 5K!" counts 5: R, u, n, 5 and K.
        int count = 0;
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                if (Character.isLetterOrDigit(text.charAt(i))) {
                    count++;
                }
            }
        }
        return count;
    }

    /** A display form of a raw name: first letter upper case, e.g. "samsung" gives "Samsung". */
    static String toDisplayText(String text) {
        // Only the first character changes case; the rest stays as given. A null or empty text
        // gives "".
        if (!hasText(text)) {
            return "";
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * Only "/" separates components, so a path that ends with "/" gives an empty string. path must
     * not be null.
     */
    static String lastPathComponent(String path) {
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    /** The lower-case extension of a file name or URI, without the dot; "" when none. */
    static String getFileExtension(String path) {
        // The query is cut from the last component before the dot is searched. For example,
        // "track.GPX?x=1" gives gpx, and a name whose only dot is its first character, such as
        // ".hidden", gives hidden.
        String name = lastPathComponent(path);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.US) : "";
    }

    static String getExtension(String path) { return getFileExtension(path); }
    static String fileExtension(String path) { return getFileExtension(path); }

    /**
     * java.io.File joins the parts, so the name gets the platform separator and a trailing
     * separator on directory is not doubled.
     */
    static String joinPath(String directory, String name) { return new File(directory, name).getPath(); }

    /**
     * A new collator is made on each call for the language that LanguageManager reports. SECONDARY
     * strength ignores case but keeps accents apart, so "run" and "Run" compare equal while "e"
     * and "é" do not.
     */
    static Collator getCollator() {
        Collator collator = Collator.getInstance(LanguageManager.getLocale());
        collator.setStrength(Collator.SECONDARY);
        return collator;
    }

    static Collator createCollator() { return getCollator(); }

    /**
     * Sorts a new list in natural order and leaves the input untouched. Collections.sort is
     * stable, so elements that compare equal keep their order.
     */
    static <T extends Comparable<? super T>> ArrayList<T> sortedCopy(List<T> items) {
        ArrayList<T> copy = new ArrayList<>(items);
        Collections.sort(copy);
        return copy;
    }

    // ---------------------------------------------------------------------------------------
    // Numbers from text

    static Integer parseIntOrNull(String text) {
        // Trims first, so " 42 " parses as 42. Null, blank text, decimals such as "4.2" and values
        // beyond the int range all give null instead of throwing.
        try {
            return text != null ? Integer.valueOf(text.trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Integer parseInteger(String text) { return parseIntOrNull(text); }
    static Integer parseId(String text) { return parseIntOrNull(text); }

    /**
     * Double.valueOf also accepts forms such as "NaN", "Infinity" and "1e3", so those come back as
     * numbers; only null or unparsable text gives null.
     */
    static Double parseDouble(String text) {
        try {
            return text != null ? Double.valueOf(text.trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** 0 for text that is no number. */
    static double parseDoubleValue(String text) {
        // Any text that parseDouble rejects, null included, reads as 0, so callers cannot tell a
        // typed zero from bad input.
        Double value = parseDouble(text);
        return value != null ? value : 0.0;
    }

    /** A latitude or longitude typed as a decimal, either separator; NaN when it is none. */
    static double parseCoordinate(String text) {
        // Each comma becomes a dot first, so "48,15" reads as 48.15. The range is not checked
        // here; isValidLatLng does that.
        Double value = parseDouble(text != null ? text.replace(',', '.') : null);
        return value != null ? value : Double.NaN;
    }

    /**
     * True for any text that Double.valueOf accepts after trimming, so "NaN" also counts as a
     * number.
     */
    static boolean isValidNumber(String text) { return parseDouble(text) != null; }

    /** Comma-separated integers; pieces that are no number are skipped. */
    static ArrayList<Integer> integerListFromCsv(String text) {
        // Each piece is trimmed by parseIntOrNull, so "1, 2,x,3" gives [1, 2, 3]. Order and
        // duplicates are kept, and null or empty text gives an empty list.
        ArrayList<Integer> list = new ArrayList<>();
        if (hasText(text)) {
            for (String piece : text.split(",")) {
                Integer value = parseIntOrNull(piece);
                if (value != null) {
                    list.add(value);
                }
            }
        }
        return list;
    }

    /**
     * Null stays null; any other value is widened to double.
     */
    static Double toDouble(Integer value) { return value != null ? value.doubleValue() : null; }

    // ---------------------------------------------------------------------------------------
    // Bytes, JSON and URLs

    static byte[] toUtf8Bytes(String text) { return text.getBytes(StandardCharsets.UTF_8); }
    /**
     * These aliases all encode with UTF-8 through toUtf8Bytes, and text must not be null.
     */
    static byte[] toBytes(String text) { return toUtf8Bytes(text); }
    static byte[] getUtf8Bytes(String text) { return toUtf8Bytes(text); }
    static byte[] stringToBytes(String text) { return toUtf8Bytes(text); }
    /**
     * Null bytes give null. Invalid UTF-8 sequences become replacement characters, as the String
     * constructor with a charset does, instead of throwing.
     */
    static String fromUtf8Bytes(byte[] bytes) { return bytes != null ? new String(bytes, StandardCharsets.UTF_8) : null; }
    static String toUtf8String(byte[] bytes) { return fromUtf8Bytes(bytes); }
    static String bytesToString(byte[] bytes) { return fromUtf8Bytes(bytes); }
    static String stringFromBytes(byte[] bytes) { return fromUtf8Bytes(bytes); }
    static String decodeText(byte[] bytes) { return fromUtf8Bytes(bytes); }
    static boolean hasBytes(byte[] bytes) { return bytes != null && bytes.length > 0; }

    /** The string at key, or null when it is missing or not a string. */
    static String getString(JSONObject json, String key) {
        // opt returns null for an absent key. A number or JSON null at the key is not a String and
        // so also gives null; numeric values are never converted to text.
        Object value = json != null ? json.opt(key) : null;
        return value instanceof String ? (String) value : null;
    }

    static String optString(JSONObject json, String key) { return getString(json, key); }
    static String getJsonString(JSONObject json, String key) { return getString(json, key); }
    static String jsonString(JSONObject json, String key) { return getString(json, key); }

    /** Like getString, but a blank string counts as missing too. */
    static String optStringValue(JSONObject json, String key) { return nullIfEmpty(getString(json, key)); }

    /**
     * Null and zero length both count as empty.
     */
    static boolean isNonEmptyArray(JSONArray array) { return array != null && array.length() > 0; }

    /**
     * URLEncoder writes a blank as "+" in form style, not as "%20". UTF-8 is a charset that every
     * Java runtime must support, so the catch that returns the raw text is only there because the
     * API declares the exception.
     */
    static String urlEncode(String text) {
        try {
            return text != null ? URLEncoder.encode(text, "UTF-8") : null;
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /** The part of a URL or launch text after its first "?", or the whole text when it has none. */
    static String extractQuery(String text) {
        // Null passes through. Only the first "?" splits, so any later "?" stays in the query.
        int mark = text != null ? text.indexOf('?') : -1;
        return mark >= 0 ? text.substring(mark + 1) : text;
    }

    /** name=value pairs joined by "&", decoded; lowerKeys makes the names lower case. */
    static Map<String, String> parseQuery(String query, boolean lowerKeys) {
        // Pairs are split on "&". A pair without "=" maps its name to "", and an empty piece from
        // "&&" gives an empty name. A later duplicate name overwrites an earlier one.
        Map<String, String> result = new HashMap<>();
        if (hasText(query)) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                String name = equals >= 0 ? pair.substring(0, equals) : pair;
                String value = equals >= 0 ? pair.substring(equals + 1) : "";
                try {
                    // URLDecoder turns "+" into a blank. If decoding throws, for example on a
                    // stray "%", whatever was decoded before the failure is kept and the rest
                    // stays raw, so a bad value leaves the decoded name with the raw value.
                    name = URLDecoder.decode(name, "UTF-8");
                    value = URLDecoder.decode(value, "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException ignored) {
                }
                // Lower-casing uses Locale.US, so names read the same on every device whatever its
                // language. For example, "ID" cannot turn into a dotless i under a Turkish locale.
                result.put(lowerKeys ? name.toLowerCase(Locale.US) : name, value);
            }
        }
        return result;
    }

    /**
     * Form bodies use the same name=value&name=value layout as a query, so they go through the
     * same parser.
     */
    static Map<String, String> parseFormEncoded(String body, boolean lowerKeys) { return parseQuery(body, lowerKeys); }

    /**
     * Whether a sign-in page's link leaves the web for the app: any scheme but http and https,
     * such as the one of the app's own redirect.
     */
    static boolean isWebScheme(String scheme) { return scheme != null && !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme); }

    // ---------------------------------------------------------------------------------------
    // Settings: loaded by MeterApplication.loadSettings from the settings, support and meter
    // tables, and changed by the settings screens. The values here are the built-in defaults.

    static DistanceUnit distanceUnit = DistanceUnit.Kilometers;
    /**
     * Reads and writes of weight go through this unit: storeWeight converts from it, and
     * getWeightValue and formatWeight show in it.
     */
    static WeightUnit weightUnit = WeightUnit.Kilograms;
    static boolean useCalories = true;
    static boolean useCelsius = true;
    static RunModel.RankMode bestRunHas = RunModel.RankMode.FastestAverage;
    /**
     * Kept in kilograms whatever weightUnit says; storeWeight converts on the way in, and
     * getWeightValue converts on the way out.
     */
    static double weight;
    /**
     * Null means no birthday is set; getAge then assumes an age of 30.
     */
    static Timestamp birthday;
    static UserProfile sex = UserProfile.NotSet;
    static double vo2Max;
    static double wheelSize;
    static LengthUnit wheelSizeUnits = LengthUnit.Millimeters;
    static boolean wheelSizeShowCircumference;
    static boolean remoteControl = true;
    static boolean distanceMarkersEnabled = true;
    static boolean intervalMarkersEnabled = true;
    /**
     * While false, the bad-GPS stage of the location chain reports 0 seconds without a good fix,
     * so bad GPS is never reached.
     */
    static boolean badGPSTimeEnabled = true;
    static double badGPSTimeTimeLimit = 300.0;
    static int badGPSTimePercentTime = 50;
    static boolean appOffline;
    static double batterySaverTime = 300.0;
    static boolean stopDetection;
    static boolean periodicMapUpload = true;
    static boolean useLocationServices = true;
    /**
     * A value of 1 makes applyKeepScreenOn keep the screen on whatever its caller passes; any
     * other value leaves the choice to the caller's flag.
     */
    static int screenOn;
    /**
     * A value of 1 locks portrait and 2 locks landscape in applyOrientationLock; any other value
     * leaves the caller's lock flag to decide.
     */
    static int screenOrientation;
    static boolean gpxImportUseLocalTimeZone;
    static double newRouteOfficialDistance;
    static double newRouteOfficialTime;
    static int defaultRouteId;
    static int defaultPathId = -1;
    static boolean importCompetitorMe;
    static boolean caloriesUseElevation = true;
    static boolean bluetooth;
    /**
     * Upper bound for isSpeedSensorUsable: a wheel reading above it is not used. It is read at
     * each call, so a new setting applies at once.
     */
    static int maxWheelRPM = 1000;
    static int maxCrankRPM = 150;
    static boolean autoSelectLastActivity = true;
    static boolean stopDetectionInExports = true;
    static boolean compressUploads = true;
    static boolean maxLocationAccuracy = true;
    static boolean useIndoors;
    static boolean useSteps;
    static boolean useStepDistance;
    static LocationMode runStrideMeasure = LocationMode.Automatic;
    /**
     * A negative length follows the missing-value rule of the validity section below and counts as
     * no measured stride.
     */
    static double runStrideLength = -1.0;
    static LocationMode walkStrideMeasure = LocationMode.Automatic;
    static double walkStrideLength = -1.0;
    static boolean newsEnabled = true;
    static boolean indoorsWarningEnabled = true;
    static boolean dampenAscentDescent;
    static int thresholdPower;
    static boolean shareMap = true;
    static ThemeMode stopwatchBackground = ThemeMode.System;
    static LineWeight stopwatchStatsTextStyle = LineWeight.Medium;
    static RunMode tcxLaps = RunMode.None;
    static boolean stopDetectionUsesDuplicateLocations = true;
    static boolean chinaGPSOffset = true;
    static boolean barometricAltimeter = true;
    static boolean speedSensorFailover = true;
    static boolean caloriesFromHeartRate = true;
    static boolean lapOnStop;
    /**
     * isLpCullEnabled treats Auto the same as On, so only Off turns location culling off.
     */
    static AutoMode gpsErrorReduction = AutoMode.Auto;
    static AutoMode mapSmoothPaths = AutoMode.Auto;
    static double caloriesScalingFactor = 1.0;

    static boolean showRunId;
    static boolean demo;
    static int demoRunId;
    static double demoTimeRatio = 1.0;
    static boolean fauxLocation;
    static int fauxLocationRunId;
    static double fauxLocationTimeRatio = 1.0;
    static boolean fauxMotion;
    static int fauxMotionRunId;
    static boolean locationRecords = true;
    static boolean motionRecords;
    static boolean storeDisabled;
    static boolean speakDisabled;
    static boolean useBikeSpeedCadenceData = true;
    static boolean useStrideData = true;
    static boolean networkTrace;

    static double minGPSStatusForStart = 3.0;
    static double minCoordMove = 1.0;
    static double minAltitudeMove = 10.0;
    static double coordMaxBToACDistance = 1.5;
    static double minHBarsForOutliers = 3.0;
    static double minOutlierDistance = 40.0;
    static double targetNagTime = 60.0;
    static double targetLocationOuterDistance = 50.0;
    static double targetLocationInnerDistance = 10.0;
    static int runSIZVCDisplay;
    static int runSIZVCZoneSetId;
    static double bikeSpeedStoppedThreshold;
    static double maxSensorAge = 5.0;
    static double sensorsInterval = 2.0;

    /** The default route and path distances and times of the route settings. */
    static double routeDistance;
    static double routeTime;

    // ---------------------------------------------------------------------------------------
    // App state

    static Locale defaultLocale = Locale.US;
    /**
     * Shared by the UTC formatters and parsers in this class. Each of them makes its own
     * SimpleDateFormat, so the zone object is only read here, never changed.
     */
    static TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
    /**
     * Selects between the 24-hour and AM/PM patterns in formatTime(Timestamp, boolean).
     */
    static boolean uses24HourTime;
    /**
     * Used only by formatDistanceParts, which puts it between whole units and hundredths. The
     * other number formatters here always write a dot, because they format in Locale.US.
     */
    static String decimalSeparator = ".";
    static String listSeparator = ",";
    static String commaSeparator = ",";
    static String appInstanceId = "";
    static String supportId;
    static boolean debugEnabled;
    static boolean installNew = true;
    static boolean versionChanged;
    static boolean databaseSeeded;
    /**
     * Set together with referenceTime by initTimeBase.
     */
    static Timestamp appStartTime;
    static Timestamp lastBackgroundDay;
    static Timestamp firstLaunchDay;
    static Timestamp backgroundedAt;
    static Timestamp lastRefresh = new Timestamp(0.0);
    static Timestamp lastInteractionDate = new Timestamp(0.0);
    static Timestamp referenceTime = new Timestamp(0.0);
    static final Timestamp EMPTY_TIMESTAMP = null;
    static int activeRunId;
    static int zoneSetId;
    static int displayMode;
    static int chartRouteId;
    static int sourceKey;
    static int defaultSensorId;
    /**
     * The Android helpers below that reach assets, preferences, files, system services or
     * resources dereference it, so it must be set before they run; verifyActivityState fills it
     * from an activity when it is still null.
     */
    static Context appContext;

    /** Views and operations that block interaction while they show; none by default. */
    static View activeView;
    /**
     * isBusy reports busy while this or blockingOperation is non-null, which isInteractionBlocked,
     * isActionBlocked and isRestrictedMode also read.
     */
    static View blockingOverlay;
    static Object currentModal;
    static Object modalScreen;
    static Object blockingOperation;
    static Object sensorOverride;
    static Object debugOverride;
    /**
     * A Boolean, not a boolean, so it starts null, a third state apart from true and false.
     */
    static Boolean mapsUnavailable;

    static boolean sensorsBlocked;
    static boolean sensorsEnabled = true;
    static boolean restorePurchasesEnabled;
    static boolean analyticsDisabled;
    static boolean suppressAlerts;
    static boolean suppressLocation;
    static boolean allowMockLocations;
    static boolean autoPauseEnabled = true;
    static double autoPauseSpeedThreshold = 0.5;
    static boolean weatherEnabled = true;
    static boolean routeChartEnabled = true;
    static boolean preferLongAltitude = true;
    static boolean mapsEnabled = true;
    static boolean forceMapEnabled;
    static boolean showNoLocationsMessage = true;
    static boolean calendarSupported = true;
    static boolean canExportFile = true;
    static boolean useEmailDialog;
    static boolean useInlineDialogs;
    static boolean useAlertForShare;
    static boolean useBillingLoader;
    static boolean isDialogMode;
    static boolean isTestMode;
    static boolean storeLocked;
    static boolean playStoreAvailable = true;
    static boolean urlMode;
    static boolean defaultOption;
    static boolean defaultWheelSizeScaled;
    static LengthUnit defaultWheelSizeUnit = LengthUnit.Millimeters;
    static HeadingMode headingMode = HeadingMode.Auto;
    static RunModel.Direction defaultDirection = RunModel.Direction.North;
    static final String NO_UUID = "";
    /**
     * The quoted T and Z are literal text, not zone markers, so this pattern gives a correct UTC
     * time only when the formatter's zone is UTC, as formatXmlTime and parseTimestamp set it.
     */
    static final String timestampFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /** Seconds in a day, the period that run start times are grouped by. */
    static final double periodLength = 86400.0;
    /** Below this GPS status (0 to 5) the stopwatch reports poor reception. */
    static final double poorGpsLevel = 2.0;
    /**
     * The bad-GPS stage counts a fix as good when GpsStatusTracker.signalScore of its horizontal
     * accuracy is at least this value.
     */
    static final int gpsStatusThreshold = 3;
    /** Seconds between sensor recorder ticks. */
    static final double timerInterval = 1.0;
    static final double MET_KCAL_FACTOR = 1.0;

    // ---------------------------------------------------------------------------------------
    // Units. Inside the app distances are meters, speeds meters per second, paces seconds per
    // meter, elevations meters, energy kilocalories and temperatures degrees Celsius. Kilometers
    // show elevations in meters; miles and nautical miles show them in feet.

    static final double METERS_PER_MILE = 1609.344;
    static final double METERS_PER_NAUTICAL_MILE = 1852.0;
    static final double METERS_PER_FOOT = 0.3048;
    /**
     * formatEnergy multiplies kilocalories by this factor to show kilojoules.
     */
    static final double KILOJOULES_PER_KILOCALORIE = 4.1868;

    private static DistanceUnit resolve(DistanceUnit unit) {
        // Null, AppSetting and None all fall back to the distanceUnit setting as it is at call
        // time, so any of them follows the user's current choice.
        return unit == null || unit == DistanceUnit.AppSetting || unit == DistanceUnit.None ? distanceUnit : unit;
    }

    /** The code of a unit system as stored with exports: 0 kilometers, 1 miles, 2 nautical miles. */
    private static DistanceUnit unitOf(int unitSystem) {
        return DistanceUnit.fromCode(unitSystem);
    }

    /** Meters in one major unit: a kilometer, mile or nautical mile. */
    static double unitMeters(DistanceUnit unit) {
        // Any unit that resolve does not map to Miles or NauticalMiles counts as kilometers. For
        // example, Miles gives 1609.344 and Kilometers gives 1000.
        switch (resolve(unit)) {
            case Miles:
                return METERS_PER_MILE;
            case NauticalMiles:
                return METERS_PER_NAUTICAL_MILE;
            default:
                return 1000.0;
        }
    }

    /** Meters in one minor unit: a meter, or a foot with miles and nautical miles. */
    static double minorUnitMeters(DistanceUnit unit) {
        // Only Kilometers uses meters; miles and nautical miles both use feet as their short
        // measure.
        return resolve(unit) == DistanceUnit.Kilometers ? 1.0 : METERS_PER_FOOT;
    }

    static boolean isMetric(DistanceUnit unit) { return resolve(unit) == DistanceUnit.Kilometers; }

    /**
     * Builds the tail of the string-table keys, so each unit label key exists in three forms, e.g.
     * majorSpeedMeasureMiles, and the label text comes from the string table.
     */
    private static String unitKeySuffix(DistanceUnit unit) {
        switch (resolve(unit)) {
            case Miles:
                return "Miles";
            case NauticalMiles:
                return "NauticalMiles";
            default:
                return "Kilometers";
        }
    }

    /**
     * Returns the key, not the label; getUnitLabel(String) or localizedString turns it into text.
     */
    static String getUnitKey(DistanceUnit unit) { return "majorDistanceMeasure" + unitKeySuffix(unit); }
    static String getUnitLabel(String key) { return localizedString(key); }
    static String getUnitLabel() { return localizedString(getUnitKey(distanceUnit)); }
    static String distanceUnitLabel(DistanceUnit unit) { return localizedString(getUnitKey(unit)); }
    static String minorDistanceUnitLabel(DistanceUnit unit) { return localizedString("minorDistanceMeasure" + unitKeySuffix(unit)); }
    static String speedUnitLabel(DistanceUnit unit) { return localizedString("majorSpeedMeasure" + unitKeySuffix(unit)); }
    static String paceUnitLabel(DistanceUnit unit) { return localizedString("majorPaceMeasure" + unitKeySuffix(unit)); }
    static String climbSpeedUnitLabel(DistanceUnit unit) { return localizedString("minorSpeedMeasure" + unitKeySuffix(unit)); }
    /**
     * The integer code goes through DistanceUnit.fromCode, so labels for stored exports follow the
     * unit those exports were made in, not the current setting.
     */
    static String getDistanceUnit(int unitSystem) { return distanceUnitLabel(unitOf(unitSystem)); }
    static String getSpeedUnit(int unitSystem) { return speedUnitLabel(unitOf(unitSystem)); }
    static String getElevationUnit(int unitSystem) { return minorDistanceUnitLabel(unitOf(unitSystem)); }

    /**
     * The key is LengthMeasure followed by the enum constant's name, e.g. LengthMeasureInches; a
     * missing entry shows that key.
     */
    static String getUnitName(LengthUnit unit) {
        return localizedString("LengthMeasure" + unit.name());
    }

    // Meters to display units and back

    static double convertDistance(DistanceUnit unit, double meters) { return meters / unitMeters(unit); }
    /**
     * Divides meters by unitMeters, e.g. 5000 m with Miles gives about 3.107.
     */
    static double convertLength(DistanceUnit unit, double meters) { return convertDistance(unit, meters); }
    static double convertRouteDistance(DistanceUnit unit, double meters) { return convertDistance(unit, meters); }
    /** Pace axes: a speed in display units per hour as seconds per unit, and back. */
    static double toDisplayUnit(DistanceUnit unit, double speed) { return 3600.0 * speedToPace(speed); }
    /**
     * Turns a pace in seconds per unit into units per hour as 3600 divided by the pace, with 0
     * when the pace is not positive, e.g. 360 gives 10.
     */
    static double fromDisplayUnit(DistanceUnit unit, double pace) { return 3600.0 * paceToSpeed(pace); }
    static double distanceInUnits(DistanceUnit units, double meters) { return convertDistance(units, meters); }
    static double scaleValue(DistanceUnit unit, double meters) { return convertDistance(unit, meters); }
    /**
     * The inverse of convertDistance, e.g. 3 with Miles gives 4828.032 m.
     */
    static double unscaleValue(DistanceUnit unit, double value) { return value * unitMeters(unit); }
    /**
     * The same result as convertSpeed, e.g. 10 m/s with Kilometers gives 36.
     */
    static double scaleFor(DistanceUnit unit, double speed) { return convertSpeed(unit, speed); }

    /** A distance in the app's unit; display value to meters. */
    static double convertDistance(double value, LengthUnit unit) { return value * lengthMeters(unit); }

    /** Meters in one of the length units, e.g. 0.0254 for inches. */
    static double lengthMeters(LengthUnit unit) {
        // Any unit without its own case gets 1, so it is treated as meters.
        switch (unit) {
            case Kilometers: return 1000.0;
            case Centimeters: return 0.01;
            case Millimeters: return 0.001;
            case Miles: return METERS_PER_MILE;
            case NauticalMiles: return METERS_PER_NAUTICAL_MILE;
            case Yards: return 0.9144;
            case Feet: return METERS_PER_FOOT;
            case Inches: return 0.0254;
            default: return 1.0;
        }
    }

    /** Meters to the given length unit. */
    static double convert(double meters, LengthUnit unit) { return meters / lengthMeters(unit); }
    /**
     * Divides by the unit's length, e.g. 1 m in Inches gives about 39.37.
     */
    static double toDisplayUnit(double meters, LengthUnit unit) { return convert(meters, unit); }
    /**
     * Multiplies by the unit's length, the inverse of the line above, e.g. 12 Inches gives 0.3048
     * m.
     */
    static double fromDisplayUnit(double value, LengthUnit unit) { return value * lengthMeters(unit); }

    /**
     * Divides by minorUnitMeters, so 100 m gives about 328 with Miles and stays 100 with
     * Kilometers.
     */
    static double convertElevation(DistanceUnit unit, double meters) { return meters / minorUnitMeters(unit); }
    static double elevationInUnits(DistanceUnit units, double meters) { return convertElevation(units, meters); }

    /** Meters per second to display units per hour. */
    static double convertSpeed(DistanceUnit unit, double speed) { return speed * 3600.0 / unitMeters(unit); }
    static double convertUnit(DistanceUnit unit, double speed) { return convertSpeed(unit, speed); }
    static double speedInUnits(DistanceUnit units, double speed) { return convertSpeed(units, speed); }

    /** A speed in the app's units per hour, e.g. 40 km/h, to meters per second. */
    static double convertSpeed(double value) { return value * unitMeters(distanceUnit) / 3600.0; }

    /** Seconds per meter to seconds per display unit. */
    static double convertPace(DistanceUnit unit, double pace) { return pace * unitMeters(unit); }
    static double convertUnitValue(DistanceUnit unit, double pace) { return convertPace(unit, pace); }
    static double paceInUnits(DistanceUnit units, double pace) { return convertPace(units, pace); }
    /**
     * Turns the speed into seconds per meter, then multiplies by meters per unit. For example, 2.5
     * m/s gives 0.4 s/m, which with Kilometers is 400 s, or 6:40 per kilometer.
     */
    static double toPaceSeconds(DistanceUnit unit, double speed) { return convertPace(unit, speedToPace(speed)); }

    /** A pace in minutes per app unit, e.g. 6 minutes a kilometer, as the speed in meters per second. */
    static double convertPace(double minutes) { return minutes > 0.0 ? unitMeters(distanceUnit) / (minutes * 60.0) : 0.0; }

    /** Seconds per shown distance unit at a speed in m/s (0 when standing). */
    static double speedToPace(DistanceUnit unit, double speed) { return toPaceSeconds(unit, speed); }
    /**
     * A zero or negative speed gives 0 instead of an infinite pace, so callers must read a pace of
     * 0 as no pace.
     */
    static double speedToPace(double speed) { return speed > 0.0 ? 1.0 / speed : 0.0; }
    /**
     * Works the same way in reverse: a pace that is not positive gives a speed of 0.
     */
    static double paceToSpeed(double pace) { return pace > 0.0 ? 1.0 / pace : 0.0; }
    static double paceFromSpeed(double speed) { return speedToPace(speed); }
    static double speedFromPace(double pace) { return paceToSpeed(pace); }
    static double toPace(double speed) { return speedToPace(speed); }
    static double paceValue(double speed) { return speedToPace(speed); }
    static double toPaceUnits(double speed) { return speedToPace(speed); }

    /** Graph scales: pace graphs plot speeds, so a pace limit goes in as its speed. */
    static double convert(double pace) { return paceToSpeed(pace); }
    static double convertUnits(double speed) { return convert(speed); }

    /** Distance over time, meters per second; 0 without time. */
    static double computeSpeed(double meters, double seconds) { return seconds > 0.0 ? meters / seconds : 0.0; }
    /**
     * These aliases all divide distance by time through computeSpeed, e.g. 5000 m in 1500 s gives
     * about 3.33 m/s, and 0 seconds gives 0.
     */
    static double speed(double meters, double seconds) { return computeSpeed(meters, seconds); }
    static double speedOf(double meters, double seconds) { return computeSpeed(meters, seconds); }
    static double averageSpeed(double meters, double seconds) { return computeSpeed(meters, seconds); }
    static double averageSpeedOf(double meters, double seconds) { return computeSpeed(meters, seconds); }
    static double calcSpeed(double meters, double seconds) { return computeSpeed(meters, seconds); }

    /** Time over distance, seconds per meter; 0 without distance. */
    static double computePace(double meters, double seconds) { return meters > 0.0 ? seconds / meters : 0.0; }
    /**
     * These aliases all go through computePace, e.g. 5000 m in 1500 s gives 0.3 s/m, which is 300
     * s per kilometer; a distance of 0 gives 0.
     */
    static double pace(double meters, double seconds) { return computePace(meters, seconds); }
    static double paceOf(double meters, double seconds) { return computePace(meters, seconds); }
    static double averagePace(double meters, double seconds) { return computePace(meters, seconds); }
    static double computeAvgPace(double meters, double seconds) { return computePace(meters, seconds); }
    static double calcPace(double meters, double seconds) { return computePace(meters, seconds); }

    /** Wheel turns a minute on a wheel of circumference meters, as meters per second. */
    static double computeSpeed(int rpm, double circumference) { return rpm * circumference / 60.0; }
    /**
     * Wheel revolutions per minute times circumference, per 60 seconds, e.g. 90 rpm on a 2.1 m
     * wheel gives 3.15 m/s.
     */
    static double rpmToSpeed(int rpm, double circumference) { return computeSpeed(rpm, circumference); }
    static double convertRpm(int rpm, double circumference) { return computeSpeed(rpm, circumference); }
    /**
     * The long count is widened to double before the multiply, so large counts do not overflow.
     */
    static double revsToDistance(long revolutions, double circumference) { return revolutions * circumference; }

    /** The distance covered in elapsedMillis at speed meters per second. */
    static double distanceFor(long elapsedMillis, double speed) { return elapsedMillis / 1000.0 * speed; }

    /** The wheel circumference in meters that revolutions over meters imply; 0 without turns. */
    static double calculateWheelSize(long revolutions, double meters) { return revolutions > 0 ? meters / revolutions : 0.0; }

    /** Steps a minute over seconds. */
    static int computeStepCadence(int steps, double seconds) { return seconds > 0.0 ? (int) Math.round(steps * 60.0 / seconds) : 0; }
    /**
     * The rate is rounded to the nearest whole step per minute, e.g. 170 steps in 60.5 s gives
     * 169, and zero or negative seconds give 0.
     */
    static int computeStepRate(int steps, double seconds) { return computeStepCadence(steps, seconds); }
    static int computeCadence(int steps, double seconds) { return computeStepCadence(steps, seconds); }
    static int stepCadence(int steps, double seconds) { return computeStepCadence(steps, seconds); }
    static int averageStepsPerMinute(int steps, double seconds) { return computeStepCadence(steps, seconds); }
    static int estimateCalories(int steps, double seconds) { return computeStepCadence(steps, seconds); }
    /**
     * Unlike computeStepCadence, takes float seconds and does not round, e.g. 170 steps in 60.5 s
     * gives about 168.6.
     */
    static double stepsPerMinute(int steps, float seconds) { return seconds > 0f ? steps * 60.0 / seconds : 0.0; }
    /**
     * Returns the rounded int cadence widened to double, so it never carries a fraction.
     */
    static double calcStepCadence(int steps, double seconds) { return computeStepCadence(steps, seconds); }

    /** Meters a second covered at stepsPerMinute with steps of stepLength meters. */
    static double computeStepDistance(int stepsPerMinute, double stepLength) { return stepsPerMinute * stepLength / 60.0; }

    /** A count over seconds, per minute. */
    static double computeRate(int count, double seconds) { return seconds > 0.0 ? count * 60.0 / seconds : 0.0; }

    /**
     * Normalized over average power, the variability index; -1 when there is no average. E.g.
     * 220 W over 200 W gives 1.1.
     */
    static double computeVariability(int normalized, int average) { return average > 0 ? (double) normalized / average : -1.0; }
    /**
     * These aliases all forward to computeVariability and so give -1 when the average is 0 or
     * below.
     */
    static double computePowerVariability(int normalized, int average) { return computeVariability(normalized, average); }
    static double calcPowerVariability(int normalized, int average) { return computeVariability(normalized, average); }
    static double computePowerIndex(int normalized, int average) { return computeVariability(normalized, average); }
    static double combineRates(int normalized, int average) { return computeVariability(normalized, average); }
    static double powerRatio(int normalized, int average) { return computeVariability(normalized, average); }
    static double computePowerRatio(int normalized, int average) { return computeVariability(normalized, average); }

    /** a over b; 0 when b is 0. */
    static double divide(double a, double b) { return b != 0.0 ? a / b : 0.0; }
    /**
     * 0 stands in for the reciprocal of 0, where an infinite value would otherwise come out.
     */
    static double reciprocal(double value) { return value != 0.0 ? 1.0 / value : 0.0; }
    /** Graph values as plotted, speeds in meters per second: a series' range goes through it as its points do. */
    static double square(double value) { return value; }
    static float sqrt(float value) { return (float) Math.sqrt(value); }
    /**
     * Returns fallback for zero, negative and NaN values, since NaN > 0 is false.
     */
    static double clampPositive(double value, double fallback) { return value > 0.0 ? value : fallback; }

    /** A step length in meters as meters or feet, the unit's short measure. */
    static double convertStepLength(DistanceUnit unit, double stepLength) { return convertElevation(unit, stepLength); }

    /**
     * Math.round rounds halves upward on the scaled value, e.g. roundTo(1.26, 1) gives 1.3. A
     * negative decimals value rounds to tens or hundreds, e.g. roundTo(1234, -2) gives 1200.
     */
    static double roundTo(double value, int decimals) {
        double scale = Math.pow(10.0, decimals);
        return Math.round(value * scale) / scale;
    }

    static double roundValue(double value) { return Math.round(value); }

    static double toDisplayValue(double value) { return square(value); }
    /** Pace zones are stored as speeds and edited as paces. */
    static double toDisplay(double speed) { return speedToPace(speed); }
    static double toDisplayUnits(double ratio) { return toDisplayValue(ratio); }
    static double toDisplayPower(double ratio) { return toDisplayValue(ratio); }
    static double altitudeGradeRatio(double ratio) { return toDisplayValue(ratio); }
    static double scaleAltitude(double ratio) { return toDisplayValue(ratio); }
    /**
     * The inverse of toDisplay: a pace from the editor goes back to a stored speed, and a pace
     * that is not positive gives 0.
     */
    static double fromDisplay(double pace) { return paceToSpeed(pace); }

    /** Meters to the app's elevation unit, for graph scales. */
    static double scaleValue(double meters) { return convertElevation(distanceUnit, meters); }
    /**
     * Major units of the current setting times factor, e.g. 2000 m with Miles and a factor of 1
     * gives about 1.243.
     */
    static double scaleValue(double meters, double factor) { return convertDistance(distanceUnit, meters) * factor; }
    static double convert(double meters, double factor) { return scaleValue(meters, factor); }

    /**
     * For example, 20 degrees Celsius gives 68 degrees Fahrenheit.
     */
    static double celsiusToFahrenheit(double celsius) { return celsius * 9.0 / 5.0 + 32.0; }
    /**
     * The inverse of the line above, e.g. 68 degrees Fahrenheit gives 20 degrees Celsius.
     */
    static double fahrenheitToCelsius(double fahrenheit) { return (fahrenheit - 32.0) * 5.0 / 9.0; }
    static double toFahrenheit(double celsius) { return celsiusToFahrenheit(celsius); }
    /** The temperature graph's values in degrees Fahrenheit. */
    static double toDisplaySpeed(double celsius) { return celsiusToFahrenheit(celsius); }

    /** The current weight in the weight unit shown. */
    static double getWeightValue() { return weightUnit == WeightUnit.Kilograms ? weight : weight / 0.45359237; }
    /**
     * One pound is 0.45359237 kilograms, so with pounds shown a stored weight of 70 kg reads as
     * about 154.3.
     */
    static double getWeight() { return getWeightValue(); }

    // ---------------------------------------------------------------------------------------
    // Validity. A missing reading is stored as a negative value (-1); temperatures use -200,
    // which no reading reaches, and altitudes anything at or below -9999.

    static boolean isValidValue(double value) { return value >= 0.0 && !Double.isNaN(value) && !Double.isInfinite(value); }
    /**
     * isValidValue rejects negatives, NaN and both infinities, so only finite readings at or above
     * zero pass. Zero itself counts as a reading.
     */
    static boolean isValidNumber(double value) { return isValidValue(value); }
    static boolean isValidPositive(int value) { return value > 0; }
    static boolean isValid(double value) { return isValidValue(value); }
    static boolean isValidFloat(int value) { return value >= 0; }
    static boolean isValidFloat(double value) { return isValidValue(value); }
    static boolean isValidReading(double value) { return isValidValue(value); }
    /**
     * Stricter than isValidValue at zero, since 0 fails here. NaN fails too, because NaN > 0 is
     * false.
     */
    static boolean isUsableValue(double value) { return value > 0.0 && !Double.isInfinite(value); }
    static boolean isValidRate(double value) { return isValidValue(value); }
    static boolean isRateValid(double value) { return isValidValue(value); }
    /**
     * Zero seconds count as valid; only negative times fail.
     */
    static boolean isValidTime(double seconds) { return seconds >= 0.0; }
    static boolean isTimeLimitSet(double seconds) { return seconds > 0.0; }
    static boolean isValidDistance(double meters) { return meters >= 0.0; }
    static boolean isValidLength(double meters) { return meters > 0.0; }
    static boolean isValidSpeed(double speed) { return speed >= 0.0; }
    static boolean isValidPace(double pace) { return pace > 0.0; }
    static boolean isValidHeartRate(int bpm) { return bpm > 0; }
    static boolean isHeartRateValid(int bpm) { return isValidHeartRate(bpm); }
    static boolean isValidPower(int watts) { return watts >= 0; }
    static boolean isValidPowerValue(double watts) { return watts >= 0.0; }
    static boolean isValidPowerOutput(double kilojoules) { return kilojoules >= 0.0; }
    static boolean hasPower(int watts) { return watts > 0; }
    static boolean isValidCadence(double rpm) { return rpm >= 0.0; }
    static boolean isCadenceValid(int rpm) { return rpm > 0; }
    static boolean isValidCycleCadence(int rpm) { return rpm >= 0; }
    static boolean isValidStepCadence(int stepsPerMinute) { return stepsPerMinute >= 0; }
    static boolean isValidRunCadence(int stepsPerMinute) { return stepsPerMinute >= 0; }
    static boolean isValidRpm(int rpm) { return rpm >= 0; }
    static boolean isValidWheelRpm(int rpm) { return rpm >= 0; }
    static boolean hasWheelRpm(int rpm) { return rpm >= 0; }
    /**
     * Reads maxWheelRPM at each call, so with the default of 1000 a reading of 1001 is not usable
     * and one of 1000 is.
     */
    static boolean isSpeedSensorUsable(int rpm) { return rpm >= 0 && rpm <= maxWheelRPM; }
    static boolean isSensorValue(int value) { return value >= 0; }
    static boolean isValidSteps(int steps) { return steps > 0; }
    static boolean isValidStepCount(int steps) { return steps > 0; }
    static boolean hasSteps(int steps) { return steps > 0; }
    static boolean hasStepRate(int stepsPerMinute) { return stepsPerMinute > 0; }
    static boolean isValidCount(int count) { return count >= 0; }
    /**
     * Both ends are inclusive, so 0 and 100 are valid and 101 is not.
     */
    static boolean isValidPercent(int percent) { return percent >= 0 && percent <= 100; }
    static boolean isValidHumidity(int percent) { return isValidPercent(percent); }
    /**
     * Strictly above -200, so the -200 no-reading marker fails, and so does anything lower.
     */
    static boolean isValidTemp(int celsius) { return celsius > -200; }
    static boolean isValidTemperature(double celsius) { return celsius > -200.0; }
    /**
     * Strictly above -9999, so the -9999 marker and anything lower fail.
     */
    static boolean isValidAltitude(double meters) { return meters > -9999.0; }
    static boolean isValidAltitudeSample(double meters) { return isValidAltitude(meters); }
    static boolean isValidElevation(double meters) { return isValidAltitude(meters); }
    static boolean isValidBalance(double percent) { return percent >= 0.0 && percent <= 100.0; }
    static boolean isValidPowerBalance(int percent) { return percent >= 0 && percent <= 100; }
    static boolean hasPowerBalance(int percent) { return isValidPowerBalance(percent); }
    static boolean isValidVariability(double ratio) { return ratio > 0.0; }
    static boolean isVariabilityValid(double ratio) { return ratio > 0.0; }
    static boolean isValidPowerVariability(double ratio) { return ratio > 0.0; }
    static boolean isValidIntensity(double ratio) { return ratio > 0.0; }
    static boolean isValidPowerIntensity(double ratio) { return ratio > 0.0; }
    static boolean isValidScore(int score) { return score >= 0; }
    static boolean isValidPowerScore(int score) { return score >= 0; }
    static boolean isValidIndex(int index) { return index >= 0; }
    /**
     * Ids start at 1, so 0 and negative ids count as none.
     */
    static boolean isValidId(int id) { return id > 0; }
    static boolean isValidCode(int code) { return code >= 0; }
    static boolean isValidInt(int value) { return value >= 0; }
    static boolean isValidEntry(int value) { return value >= 0; }
    static boolean isValidSample(int value) { return value >= 0; }
    static boolean isValidSensorId(int id) { return id > 0; }
    static boolean isValidRepetition(int repetition) { return repetition > 0; }
    static boolean isValidIntervalNumber(int number) { return number > 0; }
    static boolean isValidIntervalRepetition(int repetition) { return repetition > 0; }
    static boolean isValid(int value) { return value > 0; }
    static boolean isValidWheelRevs(long revolutions) { return revolutions >= 0; }
    static boolean isValidCrankRevs(long revolutions) { return revolutions >= 0; }
    static boolean hasAccum(long count) { return count >= 0; }
    static boolean hasValue(double value) { return value >= 0.0; }
    static boolean isSet(long value) { return value >= 0; }
    static boolean isNonZero(double value) { return value != 0.0; }
    static boolean isPositive(double value) { return value > 0.0; }
    static boolean isEnabledSource(int value) { return value > 0; }
    static boolean isEnabledValue(double value) { return value != 0.0; }
    /**
     * Unlike isValidValue, accepts negative numbers; only NaN and the two infinities fail.
     */
    static boolean isFinite(double value) { return !Double.isNaN(value) && !Double.isInfinite(value); }
    static boolean isFiniteDouble(double value) { return isFinite(value); }
    static boolean isFiniteValue(double value) { return isFinite(value); }
    /**
     * Boxes a finite value and gives null for NaN or infinity, so callers can store the result in
     * nullable fields.
     */
    static Double validDoubleOrNull(double value) { return isFinite(value) ? value : null; }

    /** A flagged sample holds the no-value marker, a negative number. */
    static boolean isMissingValue(double value) { return value < 0.0; }
    /**
     * These aliases and the ones below all test for the negative no-value marker, so 0 counts as a
     * real value.
     */
    static boolean isFlagged(double value) { return value < 0.0; }
    static boolean isFlagSet(double value) { return value < 0.0; }
    static boolean isFlaggedValue(double value) { return value < 0.0; }
    static boolean isUnsetSample(double value) { return value < 0.0; }
    static boolean isNotesValid(int value) { return value >= 0; }
    static boolean isAvailable(double value) { return value >= 0.0; }

    static boolean isValidLatLng(double latitude, double longitude) {
        // Bounds are inclusive, and a point with both coordinates exactly 0 is rejected, so it
        // never counts as a position. NaN fails every comparison and is rejected too.
        return latitude >= -90.0 && latitude <= 90.0 && longitude >= -180.0 && longitude <= 180.0
                && !(latitude == 0.0 && longitude == 0.0);
    }

    static boolean isValidCoordinate(double latitude, double longitude) { return isValidLatLng(latitude, longitude); }
    static boolean isValidLocation(double latitude, double longitude) { return isValidLatLng(latitude, longitude); }
    /**
     * A null point gives false instead of throwing, so callers can pass a missing fix directly.
     */
    static boolean isValidCoordinate(CoordinateConverter point) { return point != null && isValidLatLng(point.getLatitude(), point.getLongitude()); }
    static boolean isValidLocation(CoordinateConverter point) { return isValidCoordinate(point); }
    static boolean hasLocation(CoordinateConverter point) { return isValidCoordinate(point); }
    /**
     * Needs a positive vertical accuracy as well as an altitude above the -9999 marker, so a fix
     * with an accuracy of 0 or below has no usable altitude.
     */
    static boolean hasAltitude(CoordinateConverter point) { return point != null && point.getVerticalAccuracy() > 0.0 && isValidAltitude(point.getAltitude()); }

    /**
     * A null collection counts as empty, here and in the size helpers below.
     */
    static boolean hasItems(Collection<?> items) { return items != null && !items.isEmpty(); }
    static boolean isNotEmpty(Collection<?> items) { return hasItems(items); }
    static boolean isEmpty(Collection<?> items) { return !hasItems(items); }
    static int sizeOf(Collection<?> items) { return items != null ? items.size() : 0; }
    static int countItems(Collection<?> items) { return sizeOf(items); }
    static int count(Collection<?> items) { return sizeOf(items); }
    static int size(Collection<?> items) { return sizeOf(items); }

    /** The index of value in items, or -1. */
    static int indexOf(int value, List<?> items) { return items != null ? items.indexOf(value) : -1; }

    /** True when the device has a locale for the language code text, e.g. "de". */
    static boolean isValidLocale(String text) {
        // Compares only the language part, and with equals, which is case-sensitive.
        // Locale.getLanguage returns lower case, so "de" matches de_DE and de_AT, but "DE" matches
        // none.
        if (hasText(text)) {
            for (Locale locale : Locale.getAvailableLocales()) {
                if (locale.getLanguage().equals(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // Values as text. "units" (or "withUnits") adds the unit after a blank; a CSV field goes
    // without one. The range and "open" forms serve zone and target limits.

    private static String withUnit(String value, boolean units, String unit) {
        // The unit is added only when units is set and the unit text is not empty, with one blank
        // between value and unit.
        return units && hasText(unit) ? value + " " + unit : value;
    }

    /**
     * Builds a pattern such as "%.2f" and formats it in Locale.US, so halves round up and the
     * separator is a dot, e.g. 1.25 at one place gives 1.3.
     */
    private static String decimals(double value, int places) {
        return format("%." + places + "f", value);
    }

    static String formatInt(int value) { return Integer.toString(value); }
    static String formatInt(int value, boolean units) { return Integer.toString(value); }
    /**
     * Math.round rounds halves toward positive infinity, so 2.5 gives 3 and -2.5 gives -2.
     */
    static String formatInt(double value, boolean units) { return Long.toString(Math.round(value)); }
    static String formatInteger(int value) { return Integer.toString(value); }
    static String formatNumber(int value) { return Integer.toString(value); }
    static String formatNumber(long value) { return Long.toString(value); }
    static String formatNumber(int value, boolean units) { return Integer.toString(value); }
    static String formatCount(int value, boolean units) { return Integer.toString(value); }
    static String formatWhole(int value, boolean units) { return Integer.toString(value); }
    static String formatRate(int value, boolean units) { return Integer.toString(value); }
    static String formatScore(int value) { return Integer.toString(value); }
    static String formatPowerScore(int value) { return Integer.toString(value); }
    /**
     * Returns the signal strength as an int percent, from toSignalPercent, not as text.
     */
    static int formatSignal(int rssi) { return toSignalPercent(rssi); }

    /** Up to two decimals, trailing zeros dropped: 1.5, 2, 0.25. */
    static String formatNumber(double value) {
        // Formats to two decimals first and then strips. For example, 1.50 loses its last zero to
        // give 1.5, and 2.00 loses both zeros and then the dot to give 2.
        String text = decimals(value, 2);
        // The contains check keeps whole-number text such as 100 from losing its zeros. Locale.US
        // always writes a dot for finite values, so the check matters only for text such as NaN or
        // Infinity.
        if (text.contains(".")) {
            text = text.replaceAll("0+$", "").replaceAll("\\.$", "");
        }
        return text;
    }

    /**
     * Shows the value with the given number of decimals, followed by the localized name of the
     * length unit when units is set.
     */
    static String formatNumber(double value, LengthUnit unit, int places, boolean units) {
        return withUnit(decimals(value, places), units, getUnitName(unit));
    }

    static String formatDecimal(double value) { return decimals(value, 2); }
    static String formatDecimal(double value, boolean units) { return decimals(value, 2); }
    static String formatDecimal(double value, int places, boolean units) { return decimals(value, places); }
    static String formatFloat(double value) { return decimals(value, 2); }
    static String formatValue(double value, boolean units) { return decimals(value, 1); }
    static String formatFactor(double value) { return decimals(value, 2); }
    static String formatRatio(double value) { return decimals(value, 2); }
    static String formatIndex(double value) { return decimals(value, 2); }
    static String formatVariability(double value) { return decimals(value, 2); }
    /**
     * The int holds hundredths, so 110 shows as 1.10.
     */
    static String formatVariability(int value, boolean units) { return decimals(value / 100.0, 2); }
    static String formatPowerVariability(double value) { return decimals(value, 2); }
    static String formatIntensity(double value) { return decimals(value, 2); }
    static String formatPowerIntensity(double value) { return decimals(value, 2); }
    static String formatScalingFactor(double value) { return decimals(value, 2); }
    static String formatPowerScale(double value) { return decimals(value, 3); }
    static String formatVo2Max(double value) { return decimals(value, 1); }
    /**
     * The ratio becomes a percentage with one decimal, e.g. 0.045 gives 4.5; no percent sign is
     * added.
     */
    static String formatGrade(double ratio) { return decimals(ratio * 100.0, 1); }
    /**
     * Whole percent, with "%" after a blank when units is set, e.g. 42.6 gives "43 %".
     */
    static String formatPercent(double value, boolean units) { return withUnit(decimals(value, 0), units, "%"); }

    static String formatCoordinate(double degrees, boolean units) { return withUnit(decimals(degrees, 6), units, "\u00b0"); }

    /**
     * The unit abbreviations here and in the other sensor formatters below are fixed texts, not
     * looked up in the string table.
     */
    static String formatHeartRate(int bpm, boolean units) { return withUnit(Integer.toString(bpm), units, "bpm"); }
    static String formatPower(int watts, boolean units) { return withUnit(Integer.toString(watts), units, "W"); }
    /**
     * Rounds to the nearest watt and then formats it as an int.
     */
    static String formatPower(double watts, boolean units) { return formatPower((int) Math.round(watts), units); }
    static String formatCadence(int rpm, boolean units) { return withUnit(Integer.toString(rpm), units, "rpm"); }
    static String formatCadence(int rpm) { return formatCadence(rpm, true); }
    static String formatCycleCadence(int rpm, boolean units) { return formatCadence(rpm, units); }
    static String formatRpm(int rpm, boolean units) { return formatCadence(rpm, units); }
    static String formatWheelRpm(int rpm, boolean units) { return formatCadence(rpm, units); }
    static String formatStepCadence(int stepsPerMinute, boolean units) { return withUnit(Integer.toString(stepsPerMinute), units, "spm"); }
    static String formatStepRate(int stepsPerMinute, boolean units) { return formatStepCadence(stepsPerMinute, units); }
    /**
     * Exactly 1 picks the singular key; every other count, 0 included, picks the plural key.
     */
    static String formatSteps(int steps, boolean units) { return withUnit(Integer.toString(steps), units, localizedString(steps == 1 ? "stepsMeasureSng" : "stepsMeasurePlu")); }
    static String formatStepCount(int steps, boolean units) { return formatSteps(steps, units); }

    /** A left/right balance as the left share, e.g. "48/52". */
    static String formatPowerBalance(int leftPercent, boolean units) { return format("%d/%d", leftPercent, 100 - leftPercent); }
    /**
     * The right share is 100 minus the left, so a left share of 48 gives 48/52.
     */
    static String formatBalance(int leftPercent, boolean units) { return formatPowerBalance(leftPercent, units); }

    /** Work in kilojoules. */
    static String formatPowerOutput(double kilojoules, boolean units) { return withUnit(Long.toString(Math.round(kilojoules)), units, localizedString("SettingsKilojoulesAbbrev")); }
    static String formatWork(double kilojoules, boolean units) { return formatPowerOutput(kilojoules, units); }

    /** Kilocalories, or kilojoules when kilojoules is set. */
    static String formatEnergy(double kilocalories, boolean kilojoules) {
        // The rounding comes after conversion, e.g. 500 kcal gives 2093 in kilojoules. The unit is
        // always added here, whatever the caller wants.
        if (kilojoules) {
            return withUnit(Long.toString(Math.round(kilocalories * KILOJOULES_PER_KILOCALORIE)), true, localizedString("SettingsKilojoulesAbbrev"));
        }
        return withUnit(Long.toString(Math.round(kilocalories)), true, localizedString("SettingsCaloriesAbbrev"));
    }

    static String formatCalories(double kilocalories, boolean kilojoules) { return formatEnergy(kilocalories, kilojoules); }

    /**
     * Reads useCelsius at each call and rounds to whole degrees after converting, e.g. 21.6
     * degrees Celsius shows as 71 degrees Fahrenheit.
     */
    static String formatTemperature(double celsius, boolean units) {
        double value = useCelsius ? celsius : celsiusToFahrenheit(celsius);
        return withUnit(Long.toString(Math.round(value)), units, useCelsius ? "\u00b0C" : "\u00b0F");
    }

    /** A temperature with the given number of decimals, in the unit shown; empty when unset. */
    static String formatTemperature(double celsius, int places, boolean units) {
        // A reading at or below the -200 marker gives an empty string instead of a number.
        if (!isValidTemperature(celsius)) return "";
        double value = useCelsius ? celsius : celsiusToFahrenheit(celsius);
        return withUnit(decimals(value, places), units, useCelsius ? "\u00b0C" : "\u00b0F");
    }

    /** The first temperature, or the second where the first is unset, in the unit shown. */
    static String formatTemperature(double celsius, double fallback, int places, boolean units) {
        // Picks the fallback when the first reading is at or below -200; the fallback itself then
        // goes through the same check.
        return formatTemperature(isValidTemperature(celsius) ? celsius : fallback, places, units);
    }

    /**
     * Shows low first without a unit, then an en dash, then high with its unit; both are rounded
     * to whole degrees in the unit that is shown.
     */
    static String formatTemperatureRange(double high, double low, int places, boolean units) {
        return formatTemperature(low, false) + "\u2013" + formatTemperature(high, units);
    }

    /**
     * Formats the value as given, with one decimal; it does not convert, so callers pass a value
     * that is already in weightUnit, such as getWeightValue().
     */
    static String formatWeight(double value) {
        return withUnit(decimals(value, 1), true, localizedString(weightUnit == WeightUnit.Kilograms ? "SettingsKilogramsAbbrev" : "SettingsPoundsAbbrev"));
    }

    // Distances, speeds and paces

    /**
     * meters in the unit's major unit, or its minor unit (meters or feet) when minor is set.
     * Two decimals when precise, else two under 100, one under 1000 and none beyond.
     */
    static String formatDistance(DistanceUnit unit, double meters, boolean minor, boolean units, boolean precise) {
        // The minor path rounds to whole meters or feet.
        if (minor) {
            return formatMinorDistance(unit, meters, units, false);
        }
        double value = convertDistance(unit, meters);
        // The thresholds apply to the converted value, not to meters. For example, 5.0 km shows as
        // 5.00, 123.4 as 123.4 and 1500.6 as 1501, and precise forces two places at any size.
        int places = precise || Math.abs(value) < 100.0 ? 2 : Math.abs(value) < 1000.0 ? 1 : 0;
        return withUnit(decimals(value, places), units, distanceUnitLabel(unit));
    }

    /**
     * Uses the current distanceUnit setting, so the result is the same as calling the DistanceUnit
     * form with that unit.
     */
    static String formatDistance(ActivityKind type, double meters, boolean minor, boolean units, boolean precise) {
        return formatDistance(distanceUnit, meters, minor, units, precise);
    }

    static String formatRouteDistance(DistanceUnit unit, double meters, boolean minor, boolean units, boolean precise) { return formatDistance(unit, meters, minor, units, precise); }
    static String splitName(DistanceUnit unit, double meters, boolean minor, boolean units, boolean precise) { return formatDistance(unit, meters, minor, units, precise); }
    /**
     * The stored unit code goes through fromCode, so an export keeps the unit it was made with.
     */
    static String getDistanceText(int unitSystem, double meters, boolean minor, boolean units, boolean precise) { return formatDistance(unitOf(unitSystem), meters, minor, units, precise); }

    /**
     * Rounds to whole minor units, e.g. 1000 m with Miles gives 3281 ft.
     */
    static String formatMinorDistance(DistanceUnit unit, double meters, boolean units, boolean precise) {
        return withUnit(Long.toString(Math.round(convertElevation(unit, meters))), units, minorDistanceUnitLabel(unit));
    }

    /**
     * Forwards !whole as the precise argument of formatMinorDistance, which still shows whole
     * meters or feet.
     */
    static String formatElevation(DistanceUnit unit, double meters, boolean units, boolean whole) { return formatMinorDistance(unit, meters, units, !whole); }
    static String formatElevation(int unitSystem, double meters, boolean units, boolean whole) { return formatElevation(unitOf(unitSystem), meters, units, whole); }
    static String formatAltitude(DistanceUnit unit, double meters, boolean units, boolean whole) { return formatElevation(unit, meters, units, whole); }

    /** Meters per second as display units per hour, one decimal. */
    static String formatSpeed(DistanceUnit unit, double speed, boolean units) {
        // Converts to units per hour and shows one decimal, e.g. 2.7778 m/s gives 10.0 with
        // Kilometers.
        return withUnit(decimals(convertSpeed(unit, speed), 1), units, speedUnitLabel(unit));
    }

    static String formatSpeed(int unitSystem, double speed, boolean units) { return formatSpeed(unitOf(unitSystem), speed, units); }
    static String formatSpeedValue(DistanceUnit unit, double speed, boolean units) { return formatSpeed(unit, speed, units); }

    /** A vertical speed in meters or feet an hour. */
    static String formatClimbSpeed(DistanceUnit unit, double speed, boolean units) {
        // Multiplying by 3600 gives meters an hour, then the minor unit applies. For example, 0.1
        // m/s is 360 m/h, or about 1181 ft/h.
        return withUnit(Long.toString(Math.round(convertElevation(unit, speed * 3600.0))), units, climbSpeedUnitLabel(unit));
    }

    /** Seconds per meter as minutes and seconds per display unit, e.g. "5:30 /km". */
    static String formatPace(DistanceUnit unit, double pace, boolean units) {
        // A pace in seconds per meter times meters per unit gives seconds per unit. For example,
        // 0.33 s/m with Kilometers is 330 s, shown as 5:30.
        return withUnit(formatMinutesSeconds(convertPace(unit, pace)), units, paceUnitLabel(unit));
    }

    static String formatPace(double pace, boolean units) { return formatPace(distanceUnit, pace, units); }

    static String formatSpeedRange(DistanceUnit unit, double low, double high, boolean units) {
        // The low end has no unit; the unit follows the high end only.
        return decimals(convertSpeed(unit, low), 1) + "\u2013" + formatSpeed(unit, high, units);
    }

    /** Paces run from the faster (lower) to the slower. */
    static String formatPaceRange(DistanceUnit unit, double low, double high, boolean units) {
        // min and max put the two ends in order, so they may be given either way round. For
        // example, 0.3 and 0.36 s/m with Kilometers give 5:00 and 6:00, joined by an en dash and
        // followed by the unit.
        return formatMinutesSeconds(convertPace(unit, Math.min(low, high))) + "\u2013" + formatPace(unit, Math.max(low, high), units);
    }

    /**
     * Speeds are open at the top ("> "), while paces are open below ("< "), because a lower pace
     * is a faster one.
     */
    static String formatSpeedOpen(DistanceUnit unit, double speed, boolean units) { return "> " + formatSpeed(unit, speed, units); }
    static String formatPaceOpen(DistanceUnit unit, double pace, boolean units) { return "< " + formatPace(unit, pace, units); }

    /**
     * Joins low and high with an en dash as whole numbers, with one unit at the end.
     */
    private static String range(int low, int high, boolean units, String unit) { return withUnit(low + "\u2013" + high, units, unit); }

    static String formatHeartRateRange(int low, int high, boolean units) { return range(low, high, units, "bpm"); }
    static String formatPowerRange(int low, int high, boolean units) { return range(low, high, units, "W"); }
    static String formatCadenceRange(int low, int high, boolean units) { return range(low, high, units, "rpm"); }
    static String formatCycleCadenceRange(int low, int high, boolean units) { return formatCadenceRange(low, high, units); }
    static String formatCrankCadenceRange(int low, int high, boolean units) { return formatCadenceRange(low, high, units); }
    static String formatStepCadenceRange(int low, int high, boolean units) { return range(low, high, units, "spm"); }
    static String formatStrideCadenceRange(int low, int high, boolean units) { return formatStepCadenceRange(low, high, units); }
    static String formatHeartRateOpen(int value, boolean units) { return "> " + formatHeartRate(value, units); }
    static String formatPowerOpen(int value, boolean units) { return "> " + formatPower(value, units); }
    static String formatCadenceOpen(int value, boolean units) { return "> " + formatCadence(value, units); }
    static String formatStepCadenceOpen(int value, boolean units) { return "> " + formatStepCadence(value, units); }

    /** A step length in meters, in centimeters or inches as unit reads it. */
    static String formatStepLength(DistanceUnit unit, double meters, boolean units) {
        // isMetric goes through resolve, so AppSetting follows the current setting. For example,
        // 1.2 m gives 120 cm, or 47 in.
        boolean metric = isMetric(unit);
        return withUnit(Long.toString(Math.round(metric ? meters * 100.0 : meters / 0.0254)), units, metric ? "cm" : "in");
    }

    // Durations and times

    /** Seconds as m:ss, or h:mm:ss from an hour on. */
    static String formatMinutesSeconds(double seconds) {
        // Works on the rounded absolute value and adds the sign back only when that rounded value
        // is not zero, so -0.4 shows as 0:00 without a minus. For example, 3725 s gives 1:02:05
        // and 330 gives 5:30.
        long total = Math.round(Math.abs(seconds));
        long hours = total / 3600, minutes = total / 60 % 60, secs = total % 60;
        String sign = seconds < 0.0 && total > 0 ? "-" : "";
        return hours > 0 ? format("%s%d:%02d:%02d", sign, hours, minutes, secs) : format("%s%d:%02d", sign, minutes, secs);
    }

    static String formatDuration(double seconds) { return formatMinutesSeconds(seconds); }
    /**
     * Hands the work to TimeFormat, which takes the hours flag that the one-argument forms do not
     * pass.
     */
    static String formatDuration(double seconds, boolean hours) { return TimeFormat.format(seconds, hours); }
    static String formatDurationShort(double seconds) { return formatMinutesSeconds(seconds); }
    static String formatTime(double seconds) { return formatMinutesSeconds(seconds); }
    static String formatPaceSeconds(double seconds) { return formatSeconds(seconds); }

    /** Always h:mm:ss, as spreadsheets read it. */
    static String formatDurationHms(double seconds) {
        // Negative seconds count as 0, and hours are not wrapped at a day, e.g. 90000 gives
        // 25:00:00.
        long total = Math.round(Math.max(0.0, seconds));
        return format("%d:%02d:%02d", total / 3600, total / 60 % 60, total % 60);
    }

    /** Seconds with one decimal, for exports. */
    static String formatSeconds(double seconds) { return decimals(seconds, 1); }

    /** The length of an interval from its name: Minutes5 is 300 seconds, Hours1 3600, Off 0. */
    static double reminderSeconds(ReminderInterval interval) {
        // Reads the number after the fixed prefix: "Minutes" is 7 characters long and "Hours" is
        // 5. So Minutes15 gives 15 times 60, which is 900, and a constant with neither prefix
        // gives 0.
        String name = interval.name();
        if (name.startsWith("Minutes")) {
            return Integer.parseInt(name.substring(7)) * 60.0;
        }
        if (name.startsWith("Hours")) {
            return Integer.parseInt(name.substring(5)) * 3600.0;
        }
        return 0.0;
    }

    /**
     * Shows the interval's length as m:ss, or h:mm:ss from an hour on, e.g. Hours1 gives 1:00:00.
     */
    static String formatDuration(ReminderInterval interval) { return formatMinutesSeconds(reminderSeconds(interval)); }
    static String formatTime(ReminderInterval interval) { return formatDuration(interval); }
    static String formatTimeInterval(ReminderInterval interval) { return formatDuration(interval); }
    static double timeIntervalLength(ReminderInterval interval) { return reminderSeconds(interval); }
    static double intervalSeconds(ReminderInterval interval) { return reminderSeconds(interval); }

    /** The clock time of a timestamp, with seconds when seconds is set. */
    static String formatTime(Timestamp time, boolean seconds) {
        // The pattern is built on each call from uses24HourTime; "a" adds the locale's AM or PM
        // marker. A new SimpleDateFormat uses the device's default time zone.
        String pattern = uses24HourTime ? (seconds ? "HH:mm:ss" : "HH:mm") : (seconds ? "h:mm:ss a" : "h:mm a");
        return new SimpleDateFormat(pattern, LanguageManager.getLocale()).format(time);
    }

    /** A log or storage form of a timestamp, local or UTC. */
    static String formatTimestamp(Timestamp time, boolean utc) {
        // Without utc, the device's default time zone applies. A null time gives an empty string
        // instead of throwing.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        if (utc) {
            dateFormat.setTimeZone(utcTimeZone);
        }
        return time != null ? dateFormat.format(time) : "";
    }

    /** ISO 8601 in UTC, e.g. 2024-05-01T12:00:00Z, as GPX and TCX files want it. */
    static String formatXmlTime(Timestamp time) {
        // A new formatter is made on each call, and its zone is set to UTC, which makes the
        // literal Z in the pattern true.
        SimpleDateFormat dateFormat = new SimpleDateFormat(timestampFormat, Locale.US);
        dateFormat.setTimeZone(utcTimeZone);
        return dateFormat.format(time);
    }

    static String formatIsoTime(Timestamp time) { return formatXmlTime(time); }

    /**
     * Always parses as UTC, whatever the pattern. SimpleDateFormat is lenient by default, so
     * out-of-range fields roll over instead of failing. A null text throws NullPointerException
     * inside parse, which is caught here and gives null.
     */
    static Timestamp parseTimestamp(String text, String pattern) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.US);
        dateFormat.setTimeZone(utcTimeZone);
        try {
            return new Timestamp(dateFormat.parse(text));
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }

    /** The form formatTimestamp writes in UTC; null for text that is no such time. */
    static Timestamp parseTimestamp(String text) {
        // Tries the space-separated form first, then the ISO form with T and Z; both read as UTC,
        // and text that matches neither gives null.
        Timestamp time = parseTimestamp(text, "yyyy-MM-dd HH:mm:ss");
        return time != null ? time : parseTimestamp(text, timestampFormat);
    }

    static Timestamp parseUtcDate(String text) { return parseTimestamp(text, "yyyy-MM-dd HH:mm:ss"); }

    /**
     * Uses the device's default time zone instead of UTC. text must not be null, since only
     * ParseException is caught.
     */
    static Timestamp parseLocalDate(String text) {
        try {
            return new Timestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(text));
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * getMaxAddressLineIndex is -1 for an address without lines, so the loop then runs no times
     * and the result is empty. The lines are joined with ", ".
     */
    static String formatAddress(Address address) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            builder.append(i > 0 ? ", " : "").append(address.getAddressLine(i));
        }
        return builder.toString();
    }

    // ---------------------------------------------------------------------------------------
    // Metrics, pages and option lists

    /** The stopwatch page a metric belongs on, from its name; None for the main page. */
    static StopwatchPageType pageTypeFor(MetricField field) {
        // The tests run in this order, so a name that matches two of them gets the page of the
        // first. For example, a name that starts with CurrentSplit and contains Odometer goes to
        // the current split page.
        String name = field.name();
        if (name.startsWith("CurrentSplit")) return StopwatchPageType.CurrentSplit;
        if (name.startsWith("PreviousSplit")) return StopwatchPageType.PreviousSplit;
        if (name.startsWith("TrailingSplit")) return StopwatchPageType.TrailingSplit;
        if (name.startsWith("CurrentInterval")) return StopwatchPageType.CurrentInterval;
        if (name.startsWith("PreviousInterval")) return StopwatchPageType.PreviousInterval;
        if (name.startsWith("From")) return StopwatchPageType.Competitors;
        if (name.contains("Odometer")) return StopwatchPageType.Odometer;
        if (name.endsWith("Link")) return StopwatchPageType.Link;
        if (name.startsWith("PeakPower")) return StopwatchPageType.PeakPower;
        // The fourth character from the end must be a digit. Any name that reaches this test
        // starts with "AveragePower", so it is long enough for the index.
        if (name.startsWith("AveragePower") && Character.isDigit(name.charAt(name.length() - 4))) return StopwatchPageType.AveragePower;
        return StopwatchPageType.None;
    }

    static StopwatchPageType getPageType(MetricField field) { return pageTypeFor(field); }
    /**
     * The key is StopwatchPageType followed by the enum constant's name, e.g.
     * StopwatchPageTypeOdometer.
     */
    static String pageTypeLabel(StopwatchPageType type) { return localizedString("StopwatchPageType" + type.name()); }
    static String getPageTitle(StopwatchPageType type) { return pageTypeLabel(type); }

    /** The period of a split metric: Current for current split fields, Previous for previous ones. */
    static PeriodType toRunMetricKey(MetricField field) {
        // Only the two split prefixes map to a period; every other metric gives Invalid.
        String name = field.name();
        return name.startsWith("CurrentSplit") ? PeriodType.Current : name.startsWith("PreviousSplit") ? PeriodType.Previous : PeriodType.Invalid;
    }

    /**
     * The same idea as toRunMetricKey, for the interval prefixes.
     */
    static PeriodType toSplitMetricKey(MetricField field) {
        String name = field.name();
        return name.startsWith("CurrentInterval") ? PeriodType.Current : name.startsWith("PreviousInterval") ? PeriodType.Previous : PeriodType.Invalid;
    }

    /**
     * The key is StatsItem followed by the metric's enum name; a missing entry shows that key.
     */
    static String metricTitle(MetricField field) { return localizedString("StatsItem" + field.name()); }
    /**
     * field must be a MetricField; any other type throws ClassCastException.
     */
    static String metricName(Object field) { return metricTitle((MetricField) field); }
    static String toDisplayText(MetricField field) { return metricTitle(field); }

    /** A metric's title with the activity's words put in by formatter when there is one. */
    static String getFieldTitle(MetricField field, ActivityTypeInfo formatter) {
        // With a formatter, its localize gets the same StatsItem key, so both paths share one key
        // scheme.
        return formatter != null ? formatter.localize("StatsItem" + field.name()) : metricTitle(field);
    }

    /**
     * These three helpers each return a new list holding the same elements, so changing the copy
     * does not change the original.
     */
    static ArrayList toFieldList(ArrayList fields) { return new ArrayList<>(fields); }
    static ArrayList copyToList(ArrayList fields) { return new ArrayList<>(fields); }
    static ArrayList toArrayList(ArrayList fields) { return new ArrayList<>(fields); }

    /** The reminder intervals, ids in minutes, from Off and one minute up to an hour. */
    static OptionList timeIntervalOptions(boolean withOff) {
        // Intervals are sorted by length first, so the list runs upward from Off whatever the enum
        // order. The option id comes from interval.getMinutes(), while the text uses the minutes
        // derived from the name.
        OptionList options = OptionList.create();
        for (ReminderInterval interval : sortedIntervals()) {
            // Seconds divided by 60, cut to an int, e.g. Hours1 gives 60, so it is shown as 60
            // minutes.
            int minutes = (int) (reminderSeconds(interval) / 60.0);
            // Off has 0 minutes and is kept only when withOff is set.
            if (minutes > 0 || withOff) {
                // The singular format is used for exactly one minute and the plural one otherwise;
                // the format from the string table gets the minute count as its argument.
                options.addText(interval.getMinutes(), minutes > 0 ? format(localizedString(minutes == 1 ? "IntervalMinuteFmt" : "IntervalMinutesFmt"), minutes) : localizedString("Off"));
            }
        }
        return options;
    }

    private static List<ReminderInterval> sortedIntervals() {
        // values() returns a new array each time. The comparator orders by reminderSeconds, and
        // Collections.sort is stable, so intervals of equal length keep their enum order.
        List<ReminderInterval> intervals = new ArrayList<>(Arrays.asList(ReminderInterval.values()));
        Collections.sort(intervals, (a, b) -> Double.compare(reminderSeconds(a), reminderSeconds(b)));
        return intervals;
    }

    static OptionList createTimeIntervalOptions(boolean withOff) { return timeIntervalOptions(withOff); }

    /** The distance intervals, ids their codes, in whole units of unit. */
    static OptionList distanceIntervalOptions(boolean withOff, DistanceUnit unit) {
        // Follows enum order, unlike timeIntervalOptions, and the ids are the intervals' codes.
        // Off shows the localized Off text and appears only when withOff is set.
        OptionList options = OptionList.create();
        for (DistanceInterval interval : DistanceInterval.values()) {
            if (interval != DistanceInterval.Off) {
                options.addText(interval.getCode(), formatDistance(interval, unit));
            } else if (withOff) {
                options.addText(interval.getCode(), localizedString("Off"));
            }
        }
        return options;
    }

    static OptionList createDistanceIntervalOptions(boolean withOff, DistanceUnit unit) { return distanceIntervalOptions(withOff, unit); }

    /** Split lengths for the split picker: the distance intervals in the given unit. */
    static OptionList buildSplitOptions(boolean withOff, DistanceUnit unit) { return distanceIntervalOptions(withOff, unit); }

    /** An interval of whole units, e.g. Distance5 in miles, as text: "5 mi". */
    static String formatDistance(DistanceInterval interval, DistanceUnit unit) {
        // Writes the interval's whole number with the unit's label and converts nothing, so the
        // same interval means 5 km or 5 mi depending on the unit.
        return withUnit(Integer.toString(interval.getValue()), true, distanceUnitLabel(unit));
    }

    /** The length of a distance interval in meters; 0 for Off. */
    static double intervalLength(DistanceInterval interval, DistanceUnit unit) { return interval.getValue() * unitMeters(unit); }
    /**
     * For example, an interval whose value is 5, with Miles, is 8046.72 m; Off gives 0.
     */
    static double distanceIntervalLength(DistanceInterval interval, DistanceUnit unit) { return intervalLength(interval, unit); }
    static double getSplitDistance(DistanceInterval interval, DistanceUnit unit) { return intervalLength(interval, unit); }
    static double distanceStepFor(ReminderInterval interval) { return reminderSeconds(interval); }

    /** The two stats shown on a run cell, e.g. "Distance, Weather". */
    static String formatRunCell(MetricField stat, boolean weather) {
        // A null stat or None gives no title. With weather set, appendText then gives just the
        // localized Weather text, without a leading separator.
        String text = stat != null && stat != MetricField.None ? metricTitle(stat) : "";
        return weather ? appendText(text, ", ", localizedString("Weather")) : text;
    }

    // ---------------------------------------------------------------------------------------
    // The app variant: this build is the Run one, which records runs, walks and rides.

    static final ActivityType appType = ActivityType.Run;

    static ActivityType getAppType() { return appType; }
    static ActivityType getAppVariant() { return appType; }
    static ActivityType getColorScheme() { return appType; }
    static ActivityType getDefaultActivityType() { return appType == ActivityType.Run5K ? ActivityType.Run : appType; }

    static ActivityType currentActivityType() { return appType; }

    static ActivityType getActivityType() { return currentActivityType(); }
    static ActivityType getSelectedActivityType() { return currentActivityType(); }
    static ActivityType getCurrentActivityType() { return currentActivityType(); }
    static ActivityType getCurrentType() { return currentActivityType(); }
    static ActivityType getStartActivityType() { return currentActivityType(); }
    static ActivityType currentSport() { return currentActivityType(); }

    /**
     * Walk and Cycle map to their own sport types, and every other activity type counts as Run.
     */
    static SportType getSportType() {
        switch (currentActivityType()) {
            case Walk:
                return SportType.Walk;
            case Cycle:
                return SportType.Cycle;
            default:
                return SportType.Run;
        }
    }

    static SportType currentSportType() { return getSportType(); }

    // ---------------------------------------------------------------------------------------
    // Dates and calendars

    static Calendar newCalendar() { return Calendar.getInstance(LanguageManager.getLocale()); }
    /**
     * These aliases all use Calendar.getInstance with the app's locale, so the first day of the
     * week follows that locale; the time zone is the device's default.
     */
    static Calendar createCalendar() { return newCalendar(); }
    static Calendar getCalendar() { return newCalendar(); }
    static Calendar currentCalendar() { return newCalendar(); }

    /** A calendar whose weeks start on firstWeekday (Calendar.SUNDAY is 1). */
    static Calendar createCalendar(int firstWeekday) {
        // The first weekday set here changes where startOfWeek steps back to.
        Calendar calendar = newCalendar();
        calendar.setFirstDayOfWeek(firstWeekday);
        return calendar;
    }

    static Calendar createCalendarWithWeekStart(int firstWeekday) { return createCalendar(firstWeekday); }

    /**
     * Changes the calendar passed in, so a caller that reuses it sees its time moved. The time is
     * first cleared to midnight in the calendar's zone. The field then picks how far back to go;
     * any other field, such as DAY_OF_MONTH, stops at the start of the day.
     */
    private static Timestamp startOf(Calendar calendar, Timestamp time, int field) {
        calendar.setTime(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (field == Calendar.WEEK_OF_YEAR) {
            // The days since the week's first day, kept between 0 and 6 by adding 7 before the
            // modulo. For example, with weeks that start on Monday (2), a Sunday (1) gives (1 - 2
            // + 7) % 7 = 6 days back.
            int back = (calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7;
            calendar.add(Calendar.DAY_OF_MONTH, -back);
        } else if (field == Calendar.MONTH) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        } else if (field == Calendar.YEAR) {
            calendar.set(Calendar.DAY_OF_YEAR, 1);
        }
        return new Timestamp(calendar);
    }

    static Timestamp startOfWeek(Calendar calendar, Timestamp time) { return startOf(calendar, time, Calendar.WEEK_OF_YEAR); }
    static Timestamp startOfMonth(Calendar calendar, Timestamp time) { return startOf(calendar, time, Calendar.MONTH); }
    static Timestamp startOfYear(Calendar calendar, Timestamp time) { return startOf(calendar, time, Calendar.YEAR); }

    /** The start of the day of time in calendar's zone. */
    static Timestamp normalizeDate(Calendar calendar, Timestamp time) { return startOf(calendar, time, Calendar.DAY_OF_MONTH); }

    /** The full weekday name; day is Calendar.SUNDAY (1) to Calendar.SATURDAY (7). */
    static String weekdayName(int day) {
        // The weekday array is indexed by the Calendar constants directly, so day must be between
        // Calendar.SUNDAY and Calendar.SATURDAY.
        return new DateFormatSymbols(LanguageManager.getLocale()).getWeekdays()[day];
    }

    static String getWeekdayName(int day) { return weekdayName(day); }

    /**
     * Forwards to Timestamp.addingSeconds; a negative count moves back in time.
     */
    static Timestamp addSeconds(Timestamp time, double seconds) { return time.addingSeconds(seconds); }
    static Timestamp toDate(Timestamp time, double seconds) { return time.addingSeconds(seconds); }
    static double currentTimeSeconds() { return Timestamp.currentTime(); }
    static double nowSeconds() { return Timestamp.currentTime(); }
    static double timeNow() { return Timestamp.currentTime(); }

    /** Seconds on the monotonic clock, for timing work. */
    static double elapsedSeconds() { return SystemClock.elapsedRealtime() / 1000.0; }

    /** The start of the export range: a year ago; the end: now. */
    static Timestamp defaultStartDate() { return Timestamp.sinceNow(-365.0 * 86400.0); }
    static Timestamp defaultEndDate() { return Timestamp.now(); }

    /** Whole years since the birthday; 30 when none is set. */
    static int getAge() {
        // Without a birthday, 30 is used, so age-based estimates still get a value.
        if (birthday == null) {
            return 30;
        }
        Calendar birth = newCalendar();
        birth.setTime(birthday);
        Calendar now = newCalendar();
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        // A year is subtracted while this year's day of the year is still before the birthday's.
        // The result never goes below 0, so a birthday in the future gives 0.
        if (now.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) {
            age--;
        }
        return Math.max(age, 0);
    }

    static void setBirthday(Timestamp date) {
        // Sets the field first and then updates row 1 of the settings table. If that row is
        // missing, the UPDATE changes nothing, while the field still holds the new date for this
        // session.
        birthday = date;
        SQLStatement statement = new SQLStatement("UPDATE settings SET birthday=? WHERE key=1");
        statement.bindLocalDate(date);
        statement.step();
        statement.close();
    }

    static void setBirthDate(Timestamp date) { setBirthday(date); }

    static void setSex(UserProfile value) {
        // Keeps the enum in memory and stores its numeric code in row 1 of the settings table.
        sex = value;
        SQLStatement statement = new SQLStatement("UPDATE settings SET sex=? WHERE key=1");
        statement.bindInt(value.getCode());
        statement.step();
        statement.close();
    }

    static void setUserProfile(UserProfile value) { setSex(value); }

    static void setVo2Max(double value) {
        // Stores the value as it is given, with no range check, in memory and in row 1 of the
        // settings table.
        vo2Max = value;
        SQLStatement statement = new SQLStatement("UPDATE settings SET vo2Max=? WHERE key=1");
        statement.bindDouble(value);
        statement.step();
        statement.close();
    }

    /** Stores a weight given in the weight unit shown; it is kept in kilograms. */
    static void storeWeight(double value) {
        // A weight in pounds is turned into kilograms before it is stored, e.g. 154 lb becomes
        // about 69.85 kg; the row gets the kilograms too.
        weight = weightUnit == WeightUnit.Kilograms ? value : value * 0.45359237;
        SQLStatement statement = new SQLStatement("UPDATE settings SET weight=? WHERE key=1");
        statement.bindDouble(weight);
        statement.step();
        statement.close();
    }

    /** Rows of table that belong to run runId. */
    static int countRows(String table, int runId) {
        // table goes into the SQL text, while only the run id is bound, so table must name a real
        // table that has a runID column.
        SQLStatement statement = new SQLStatement("SELECT COUNT(*) FROM " + table + " WHERE runID=?");
        statement.bindInt(runId);
        // When step finds no row, the count is 0; the statement is closed either way.
        int count = statement.step() ? statement.columnInt() : 0;
        statement.close();
        return count;
    }

    static int countRowsForRun(String table, int runId) { return countRows(table, runId); }
    static int countRunRows(String table, int runId) { return countRows(table, runId); }

    /** A square of twice radius meters around a point, as its north-west and south-east corners. */
    static LatLngPair boundsAround(double latitude, double longitude, double radius) {
        // 111320 m is taken as the length of one degree of latitude. A degree of longitude shrinks
        // with the cosine of the latitude, which is kept at least 1e-6 so the pole does not divide
        // by zero. For example, 1113.2 m at the equator gives 0.01 degree each way.
        double dLat = radius / 111320.0;
        double dLng = radius / (111320.0 * Math.max(Math.cos(Math.toRadians(latitude)), 1e-6));
        return new LatLngPair(new LatLng(latitude + dLat, longitude - dLng), new LatLng(latitude - dLat, longitude + dLng));
    }

    /**
     * Holds the two corners that boundsAround returns, north-west first.
     */
    static final class LatLngPair {
        final LatLng northWest;
        final LatLng southEast;

        LatLngPair(LatLng northWest, LatLng southEast) {
            this.northWest = northWest;
            this.southEast = southEast;
        }
    }

    /** Meters between two points on the earth. */
    static double distanceMeters(CoordinateConverter a, CoordinateConverter b) { return a.distanceTo(b); }
    /**
     * Both names forward to CoordinateConverter.distanceTo, so both points must not be null.
     */
    static double distanceBetween(CoordinateConverter a, CoordinateConverter b) { return a.distanceTo(b); }

    /** The bearing from b to a in radians, east of north. */
    static double angleBetween(CoordinateConverter a, CoordinateConverter b) {
        // The usual initial-bearing formula, with b as the start and a as the end. atan2 gives a
        // result from -π to π, so a bearing to the west comes out negative instead of above π.
        double lat1 = Math.toRadians(b.getLatitude()), lat2 = Math.toRadians(a.getLatitude());
        double dLng = Math.toRadians(a.getLongitude() - b.getLongitude());
        return Math.atan2(Math.sin(dLng) * Math.cos(lat2), Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng));
    }

    // ---------------------------------------------------------------------------------------
    // Views, sizes and fonts

    private static DisplayMetrics metrics() {
        // Resources.getSystem needs no context, so the size helpers work before appContext is set.
        return Resources.getSystem().getDisplayMetrics();
    }

    /**
     * Rounded to the nearest pixel, e.g. 16 dp at a density of 2.75 gives 44 px.
     */
    static int dpToPx(float dp) { return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics())); }
    static int dp(float dp) { return dpToPx(dp); }
    static int toPixels(float dp) { return dpToPx(dp); }

    /** Dialog and layout margins, in pixels. */
    static final int standardMargin = dpToPx(16f);
    /**
     * These margins are computed once, when AppUtils is first loaded, so they keep the screen
     * density of that moment.
     */
    static final int sideMargin = dpToPx(16f);
    static final int horizontalMargin = dpToPx(16f);
    static final int marginStart = dpToPx(16f);
    static final int dialogSideMargin = dpToPx(20f);
    static final int dialogMargin = dpToPx(20f);
    static final int bottomMargin = dpToPx(8f);
    static final int marginBottom = dpToPx(8f);
    static final int dialogBottomMargin = dpToPx(8f);
    static final int edgeMargin = dpToPx(8f);
    static final int selectedMargin = dpToPx(4f);
    static final int columnSpacing = dpToPx(8f);
    static final int labelTopMargin = dpToPx(4f);
    static final int topInset = dpToPx(8f);

    /** A tablet has a smallest width of 600 dp or more. */
    static boolean isTablet() {
        // Uses the smallest width, so the answer does not change when the device turns.
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Computed once, when the class loads, while the isTablet() method reads the configuration
     * again on each call.
     */
    static final boolean isTablet = isTablet();

    static boolean isLargeScreen() { return isTablet(); }
    static boolean isPad() { return isTablet(); }
    static boolean isPhone() { return !isTablet(); }

    /**
     * Width and height in pixels for the current orientation, so they swap when the device turns.
     */
    static Point getScreenSize() {
        DisplayMetrics displayMetrics = metrics();
        return new Point(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    static boolean isDarkMode() {
        // Reads the night bits of the app context's configuration, so appContext must be set
        // before the call.
        return (appContext.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    static boolean isNightMode() { return isDarkMode(); }
    static boolean hasDarkNavigationBar() { return isDarkMode(); }
    /**
     * Depends only on the stopwatch background setting, not on the system's dark mode.
     */
    static boolean hasBlackNavigationBar() { return stopwatchBackground == ThemeMode.Black; }

    /**
     * Each generateViewId call returns the next value and adds one, so within a process no id
     * repeats.
     */
    private static int nextViewId = 0x00f00000;

    /** A view id unique in the app, outside the ids aapt hands out. */
    static synchronized int generateViewId() { return nextViewId++; }
    static int newViewId() { return generateViewId(); }
    static int createViewId() { return generateViewId(); }
    static int generateId() { return generateViewId(); }

    /** Detaches a recycled view from its old parent before it is added again. */
    static void prepareView(View view) {
        // A view that already has a parent makes addView throw IllegalStateException, so removing
        // it first lets a recycled view be added again.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /** A context for number pickers in dialogs, with the app's theme. */
    static Context pickerContext(Context context) { return context; }

    // Fonts; "scaled" follows the user's font size setting.

    static FontStyle fontStyle(float size, boolean scaled) { return new FontStyle(FontVariant.App, size, scaled); }
    /**
     * The aliases from here to createFontStyle all give the regular app font variant at the given
     * size.
     */
    static FontStyle createFont(float size, boolean scaled) { return fontStyle(size, scaled); }
    static FontStyle regularFont(float size, boolean scaled) { return fontStyle(size, scaled); }
    static FontStyle getRegularFont(float size, boolean scaled) { return fontStyle(size, scaled); }
    static FontStyle getFont(float size, boolean scaled) { return fontStyle(size, scaled); }
    static FontStyle font(float size, boolean scaled) { return fontStyle(size, scaled); }
    static FontStyle textStyle(float size, boolean scaled) { return fontStyle(size, scaled); }
    static FontStyle createTextStyle(float size, boolean scaled) { return fontStyle(size, scaled); }
    static FontStyle createLabelTextStyle(float size, boolean scaled) { return fontStyle(size, scaled); }
    static FontStyle systemFont(float size, boolean scaled) { return fontStyle(size, scaled); }
    static FontStyle createFontStyle(float size, boolean scaled) { return fontStyle(size, scaled); }
    /**
     * The bold variant; the aliases below it give the same thing.
     */
    static FontStyle boldFontStyle(float size, boolean scaled) { return new FontStyle(FontVariant.BoldApp, size, scaled); }
    static FontStyle boldFont(float size, boolean scaled) { return boldFontStyle(size, scaled); }
    static FontStyle getBoldFont(float size, boolean scaled) { return boldFontStyle(size, scaled); }
    static FontStyle boldSystemFont(float size, boolean scaled) { return boldFontStyle(size, scaled); }
    static FontStyle createHighlightFont(float size, boolean scaled) { return boldFontStyle(size, scaled); }
    /**
     * The light variant uses FontVariant.LightStat; getLightFont is its alias.
     */
    static FontStyle lightFont(float size, boolean scaled) { return new FontStyle(FontVariant.LightStat, size, scaled); }
    static FontStyle getLightFont(float size, boolean scaled) { return lightFont(size, scaled); }

    /** The size text takes in font, in pixels. */
    static Dimensions measureText(String text, FontStyle font) {
        // The height is descent minus ascent of the font, which is its line height without
        // leading, not the height of these particular glyphs. The width is measureText of the
        // string, with null treated as empty.
        Paint paint = new Paint();
        font.applyTo(paint);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        return Dimensions.of(paint.measureText(text != null ? text : ""), fontMetrics.descent - fontMetrics.ascent);
    }

    static int defaultTextColor() { return ThemeColors.textPrimary; }
    static int textColor() { return ThemeColors.textPrimary; }
    static int secondaryTextColor() { return ThemeColors.secondaryText; }
    static int getSecondaryTextColor() { return ThemeColors.secondaryText; }

    // Images: placeholders in assets/images, named as the code names them.

    static InputStream loadAsset(String name) {
        // Names without a dot get ".png" added, and all names are looked up under images/. A
        // missing asset gives null instead of an exception, and the caller owns the stream it
        // gets.
        try {
            return appContext.getAssets().open("images/" + (name.contains(".") ? name : name + ".png"));
        } catch (IOException e) {
            return null;
        }
    }

    static Bitmap toBitmap(InputStream stream) {
        // A null stream gives null, so loadImage can chain a missing asset without checks.
        if (stream == null) {
            return null;
        }
        try {
            // decodeStream returns null for data it cannot decode. The finally block closes the
            // stream in every case, even when decoding throws.
            return BitmapFactory.decodeStream(stream);
        } finally {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Passes null through, so a missing or undecodable image gives null.
     */
    static Drawable loadImage(String name) {
        Bitmap bitmap = toBitmap(loadAsset(name));
        return bitmap != null ? toDrawable(bitmap) : null;
    }

    static Drawable loadDrawable(String name) { return loadImage(name); }
    static Drawable getDrawable(String name) { return loadImage(name); }
    static Drawable drawableNamed(String name) { return loadImage(name); }
    static Drawable loadIcon(String name) { return loadImage(name); }

    /** An image tinted with color; -1 (white) leaves it as drawn. */
    static Drawable loadIcon(String name, int color) {
        // mutate gives this drawable its own state, so the tint does not spread to other drawables
        // from the same source. SRC_IN keeps the image's alpha and paints every visible pixel in
        // color.
        Drawable drawable = loadImage(name);
        if (drawable != null && color != -1) {
            drawable.mutate().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }
        return drawable;
    }

    static Drawable tintedImage(String name, int color) { return loadIcon(name, color); }
    static Drawable loadTintedIcon(String name, int color) { return loadIcon(name, color); }
    static Drawable loadTintedDrawable(String name, int color) { return loadIcon(name, color); }
    static Drawable loadTintedImage(String name, int color) { return loadIcon(name, color); }
    static Drawable iconNamed(String name, int color) { return loadIcon(name, color); }

    /**
     * Unlike the name-based loaders, reads an Android resource by id through ContextCompat.
     */
    static Drawable getDrawable(int resourceId) { return ContextCompat.getDrawable(appContext, resourceId); }

    static Drawable toDrawable(Bitmap bitmap) { return new BitmapDrawable(appContext.getResources(), bitmap); }

    /** A drawable of bitmap scaled to width pixels, keeping its aspect. */
    static Drawable createDrawable(Bitmap bitmap, int width) {
        // The height is scaled in integer math, e.g. a 200 by 100 bitmap at width 50 gives height
        // 25. At least one pixel is kept, so createScaledBitmap always gets a valid size.
        int height = bitmap.getWidth() > 0 ? bitmap.getHeight() * width / bitmap.getWidth() : 0;
        return toDrawable(Bitmap.createScaledBitmap(bitmap, width, Math.max(height, 1), true));
    }

    static Bitmap decodeBitmap(byte[] data) { return data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null; }

    /**
     * A BitmapDrawable hands back its own bitmap, not a copy. Any other drawable is drawn into a
     * new ARGB bitmap at its intrinsic size, with 1 pixel used where that size is -1 or 0, as it
     * is for a plain color drawable.
     */
    static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(drawable.getIntrinsicWidth(), 1), height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // setBounds changes the drawable's own bounds as a side effect, which stays in place after
        // this call.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    static Drawable getAppIcon() { return appContext.getApplicationInfo().loadIcon(appContext.getPackageManager()); }
    static Drawable getAppLogo() { return getAppIcon(); }

    // ---------------------------------------------------------------------------------------
    // App, device and build

    static String getAppName() {
        // The label is loaded from the package manager on each call, so it follows the app's
        // current language.
        Context context = appContext;
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    static String appName() { return getAppName(); }
    static String getAppTitle() { return getAppName(); }
    static String getAppDisplayName() { return getAppName(); }
    static String appDisplayName() { return getAppName(); }
    static String productName() { return getAppName(); }
    static String getProductName() { return getAppName(); }
    /**
     * The package name, which is also the name of the preferences file in getPreferences.
     */
    static String getBundleName() { return appContext.getPackageName(); }
    static String getAppBundleName() { return appContext.getPackageName(); }

    /** The product code that servers know this app by, e.g. "run". */
    static String getProductCode() { return appType.name().toLowerCase(Locale.US); }
    /**
     * Returns the package name, the same as getBundleName.
     */
    static String getProductId() { return getBundleName(); }

    /** The words added to exported names, e.g. "Meter". */
    static String getNameSuffix() { return getAppName(); }
    static String exportNamePrefix() { return getAppName(); }

    /**
     * Gives null when the package manager does not know the package, and the callers below fall
     * back to defaults.
     */
    private static PackageInfo packageInfo() {
        try {
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    static String getAppVersion() {
        PackageInfo info = packageInfo();
        // Falls back to 1.0 when the package info or its version name is missing.
        return info != null && info.versionName != null ? info.versionName : "1.0";
    }

    static String getVersionName() { return getAppVersion(); }
    static String appVersion() { return getAppVersion(); }
    /**
     * Version name followed by the build number in parentheses.
     */
    static String getVersionText() { return format("%s (%s)", getAppVersion(), getAppBuildNumber()); }

    static String getAppBuildNumber() {
        PackageInfo info = packageInfo();
        // getLongVersionCode is available from Android API level 28; when the package info is
        // missing, 1 is returned.
        return info != null ? Long.toString(info.getLongVersionCode()) : "1";
    }

    static String getBuildNumber() { return getAppBuildNumber(); }
    static String appBuildNumber() { return getAppBuildNumber(); }

    /** The build this install started with, as stored on first use. */
    static String getOrigAppBuildNumber() {
        // Reads the firstUseVersion column of row 1 in the meter table.
        SQLStatement statement = new SQLStatement("SELECT firstUseVersion FROM meter WHERE key=1");
        String version = statement.step() ? statement.columnString() : null;
        statement.close();
        // An empty or missing stored value falls back to the current build number.
        return hasText(version) ? version : getAppBuildNumber();
    }

    static String getBuildInfo() { return format("%s %s (%s)", getAppName(), getAppVersion(), getAppBuildNumber()); }
    static String getAppInfoString() { return getBuildInfo(); }

    static boolean isDebugBuild() {
        // True only for builds marked debuggable in their manifest.
        return (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    static boolean isDebuggable() { return isDebugBuild(); }

    /** Developer and test switches; option 1 and 2 are the two support levels. */
    static boolean isDevBuild(int level) { return debugEnabled && level <= 2; }
    /**
     * These aliases all forward to isDevBuild: a level above 2 always gives false, and a level of
     * 2 or less needs debugEnabled.
     */
    static boolean isTestMode(int level) { return isDevBuild(level); }
    static boolean isFeatureEnabled(int level) { return isDevBuild(level); }
    static boolean hasSupportOption(int level) { return isDevBuild(level); }
    static boolean hasFeature(int level) { return hasSupportOption(level); }
    static boolean isLogLevelEnabled(int level) { return debugEnabled || networkTrace; }

    static String getDeviceModel() { return Build.MODEL; }
    /**
     * Manufacturer and model are joined with one blank.
     */
    static String getDeviceName() { return Build.MANUFACTURER + " " + Build.MODEL; }
    static String getSystemName() { return "Android"; }
    static String systemName() { return getSystemName(); }
    static String getSystemVersion() { return Build.VERSION.RELEASE; }
    static String systemVersion() { return getSystemVersion(); }

    /** Keeps letters, digits, dots and blanks of an OS name or version, e.g. for JSON exports. */
    static String sanitizeOsName(String name) { return name != null ? name.replaceAll("[^A-Za-z0-9. ]", "") : ""; }

    /**
     * Device name, then the system name and its version.
     */
    static String getDeviceInfoString() { return format("%s, %s %s", getDeviceName(), getSystemName(), getSystemVersion()); }

    /** Free and total bytes where the app keeps its files. */
    static String getStorageInfo(boolean internal) {
        // internal picks the app's internal files directory, otherwise the external one. Megabytes
        // here are 1,000,000 bytes with integer division, e.g. 2,500,000 free bytes show as 2.
        File directory = new File(getAppDirectory(!internal));
        return format("free %d MB of %d MB", directory.getUsableSpace() / 1000000, directory.getTotalSpace() / 1000000);
    }

    static String getMemoryUsage() {
        // Used memory is the heap the runtime has taken minus what is free in it; max is the limit
        // the heap may grow to.
        Runtime runtime = Runtime.getRuntime();
        return format("%d MB used of %d MB", (runtime.totalMemory() - runtime.freeMemory()) / 1000000, runtime.maxMemory() / 1000000);
    }

    static String getDbName() { return "meter.db"; }

    /** The locale for a language code, e.g. "de" gives "de_DE" as the app's locale identifiers. */
    static String localeForLanguage(String language) {
        Locale locale = new Locale(language);
        return hasText(locale.getCountry()) ? locale.toString() : language;
    }

    static String logTag() { return getAppName(); }
    static String logPrefix() { return getAppName() + " "; }
    static String threadName() { return Thread.currentThread().getName(); }
    static String describeOwner() { return Thread.currentThread().getName(); }

    static String describeMeasureSpecs(int widthSpec, int heightSpec) {
        return format("%s x %s", View.MeasureSpec.toString(widthSpec), View.MeasureSpec.toString(heightSpec));
    }

    static double getBatteryLevel() {
        // A null receiver returns the last sticky battery broadcast without registering anything.
        // A null result gives -1.
        Intent status = appContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (status == null) {
            return -1.0;
        }
        int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1), scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // A fraction from 0 to 1, e.g. a level of 45 on a scale of 100 gives 0.45, and -1 when
        // either extra is missing.
        return level >= 0 && scale > 0 ? (double) level / scale : -1.0;
    }

    static int getBatteryCapacity() {
        // A percentage from 0 to 100 through BATTERY_PROPERTY_CAPACITY, unlike the fraction of
        // getBatteryLevel; -1 without the service.
        BatteryManager manager = (BatteryManager) appContext.getSystemService(Context.BATTERY_SERVICE);
        return manager != null ? manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) : -1;
    }

    /**
     * Asks the package manager whether the device declares a GPS receiver.
     */
    static boolean hasGps() { return appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS); }

    static boolean isBluetoothDisabled() {
        // getDefaultAdapter gives null on a device without Bluetooth, which counts as disabled.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null || !adapter.isEnabled();
    }

    static boolean isOnline() {
        // getActiveNetworkInfo may give null when there is no network. A set appOffline makes the
        // app read as offline even with a working connection.
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected() && !appOffline;
    }

    static boolean isNetworkAvailable() { return isOnline(); }
    static boolean isOfflineMode() { return appOffline; }
    static boolean isWebViewSupported() { return appContext.getPackageManager().hasSystemFeature("android.software.webview"); }

    /** Whether a billing client can be reached here; an app-store stand-in answers unpaid. */
    static boolean isBillingAvailable() { return playStoreAvailable && !storeDisabled; }

    /**
     * Uses the same busy state as isBusy.
     */
    static boolean isRestrictedMode() { return isBusy(); }
    static boolean areSensorsDisabled() { return sensorsBlocked; }
    /**
     * Writes sensorsBlocked, the same field that setBluetoothDisabled and setSensorsDisconnected
     * write.
     */
    static void setSensorsDisabled(boolean value) { sensorsBlocked = value; }
    static boolean isRestorePurchasesEnabled() { return restorePurchasesEnabled; }
    static void setRestorePurchasesEnabled(boolean value) { restorePurchasesEnabled = value; }

    // Hosts and links

    static final String WEB_HOST = "meter.lanteza.com";

    /**
     * This and the host aliases below all return the same constant, so changing WEB_HOST moves
     * every one of them.
     */
    static String getDomain() { return WEB_HOST; }
    static String getHost() { return WEB_HOST; }
    static String getWebHost() { return WEB_HOST; }
    static String getWebsiteHost() { return WEB_HOST; }
    static String getProductHost() { return WEB_HOST; }
    static String getServerHost() { return WEB_HOST; }
    static String getApiHost() { return WEB_HOST; }
    static String apiHost() { return WEB_HOST; }
    static String getNewsHost() { return WEB_HOST; }
    static String getWeatherHost() { return WEB_HOST; }
    /**
     * Ends with a slash, so paths are added without a leading one, as getAppLink does.
     */
    static String getWebsiteUrl() { return "https://" + WEB_HOST + "/"; }
    static String productUrl() { return getWebsiteUrl(); }
    static String getAppLink() { return getWebsiteUrl() + getProductCode() + "/"; }
    static String getAppUrlTrailer() { return format("%s %s", getAppName(), getAppLink()); }
    static String getLearnMoreUrl() { return getWebsiteUrl() + "sensors/"; }
    static String getLearnMoreLink() { return getLearnMoreUrl(); }
    /**
     * The host behind scheme and "://", with no trailing slash.
     */
    static String getBaseUrl(String scheme) { return scheme + "://" + WEB_HOST; }
    static String getUrlPrefix(String scheme) { return getBaseUrl(scheme); }
    static String serverUrl(String scheme) { return getBaseUrl(scheme); }

    /**
     * Both scheme tests ignore case, and a null scheme gives false.
     */
    static boolean isLantezaScheme(String scheme) { return "lanteza".equalsIgnoreCase(scheme); }
    static boolean isAppScheme(String scheme) { return "meter".equalsIgnoreCase(scheme); }

    // Identifiers

    static String newAppInstanceId() { return UUID.randomUUID().toString(); }
    /**
     * A new random UUID on each call.
     */
    static String newDbIdentifier() { return UUID.randomUUID().toString(); }
    /**
     * The first eight characters of a random UUID are hex digits; upper-cased they match the
     * letters-and-digits rule of isValidSupportId.
     */
    static String generateSupportId() { return UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.US); }
    static String getSupportInstanceId() { return appInstanceId; }
    /**
     * Trims and lower-cases an id in Locale.US; null stays null.
     */
    static String decodeInstanceId(String text) { return text != null ? text.trim().toLowerCase(Locale.US) : null; }
    static void applyAppInstanceId(String id) { appInstanceId = id; }
    /**
     * Only ASCII letters and digits pass, so an id with a dash or a blank fails.
     */
    static boolean isValidSupportId(String id) { return hasText(id) && id.matches("[A-Za-z0-9]+"); }

    static void storeSupportId(String id) {
        // Sets the field at once, while apply writes the preference in the background.
        supportId = id;
        getPreferences().edit().putString("supportID", id).apply();
    }

    /** An opaque signature of this install for history links: a hash of the instance id. */
    static String getSignature() { return Integer.toHexString(appInstanceId.hashCode()); }

    static SharedPreferences getPreferences() {
        // The preferences file is named after the package, in private mode.
        return appContext.getSharedPreferences(appContext.getPackageName(), Context.MODE_PRIVATE);
    }

    static SharedPreferences getDefaultPreferences() {
        Context context = appContext;
        // Adds "_preferences" to the package name, the file that the platform's default shared
        // preferences use.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Missing text reads as "".
     */
    static String getStoredText() { return getPreferences().getString("storedText", ""); }
    static void setStoredText(String text) { getPreferences().edit().putString("storedText", text).apply(); }
    static boolean getSupportFlag() { return getPreferences().getBoolean("supportFlag", false); }
    static void setSupportFlag(boolean value) { getPreferences().edit().putBoolean("supportFlag", value).apply(); }
    /**
     * startSupport and stopSupport only install and remove the exception handler.
     */
    static void startSupport() { installExceptionHandler(); }
    static void stopSupport() { uninstallExceptionHandler(); }

    // ---------------------------------------------------------------------------------------
    // Files

    static String getAppDirectory(boolean external) {
        // getExternalFilesDir can give null when shared storage is not available, and the path is
        // then null.
        Context context = appContext;
        File directory = external ? context.getExternalFilesDir(null) : context.getFilesDir();
        return directory != null ? directory.getPath() : null;
    }

    private static String subdirectory(boolean external, String name) {
        // Falls back to the internal files directory when the external one is missing. mkdirs is
        // called each time, and an existing directory is left as it is.
        String base = getAppDirectory(external);
        File directory = new File(base != null ? base : getAppDirectory(false), name);
        directory.mkdirs();
        return directory.getPath();
    }

    static String getDataDirectory(boolean external) { return subdirectory(external, "data"); }
    /**
     * temporary picks the cache directory; otherwise the directory that holds the database file.
     */
    static String getDatabaseDirectory(boolean temporary) { return temporary ? appContext.getCacheDir().getPath() : appContext.getDatabasePath(getDbName()).getParent(); }
    static String getDatabaseDirectory() { return getDatabaseDirectory(false); }
    static String getExportDirectory(boolean external) { return subdirectory(external, "export"); }
    static String getExportDir(boolean external) { return getExportDirectory(external); }
    static String exportDirectoryPath(boolean external) { return getExportDirectory(external); }
    static String directoryFor(boolean external) { return getExportDirectory(external); }
    static String exportLocationName() { return getExportDirectory(true); }
    static String getFilesDirectory() { return getAppDirectory(false); }
    /**
     * Prefers external storage and falls back to internal storage.
     */
    static String storageDirectory() { return getAppDirectory(true) != null ? getAppDirectory(true) : getAppDirectory(false); }
    static String getLogDirectory() { return subdirectory(false, "logs"); }
    static String getExternalDocumentsDir(boolean create) { return subdirectory(true, "Documents"); }

    /** A new file in the cache, pattern filled with a number so that none is taken, e.g. "f1.json". */
    static File createTempFile(String pattern, boolean external) {
        // The pattern must hold one format slot for the number, e.g. "f%d.json" gives f1.json, or
        // f2.json when f1.json exists. Only a name is chosen here; no file is created.
        File directory = external && appContext.getExternalCacheDir() != null
                ? appContext.getExternalCacheDir() : appContext.getCacheDir();
        int index = 1;
        File file;
        do {
            file = new File(directory, format(pattern, index++));
        } while (file.exists());
        return file;
    }

    static File uniqueFile(String pattern, boolean external) { return createTempFile(pattern, external); }

    /**
     * Gives null on any read error, and try-with-resources closes the stream either way.
     */
    static byte[] readFileBytes(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return readAll(in);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Copies in blocks of 8192 bytes until read returns -1. For a non-empty buffer, a blocking
     * stream does not return 0.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * A failed read gives null text, because fromUtf8Bytes passes null through.
     */
    static String readFile(String path) { return fromUtf8Bytes(readFileBytes(path)); }
    static String readFileText(String path) { return readFile(path); }

    /** The text of an asset, or null when there is none. */
    static String readAsset(String name) {
        // The asset is read whole and decoded as UTF-8; the stream is closed by
        // try-with-resources.
        try (InputStream in = appContext.getAssets().open(name)) {
            return fromUtf8Bytes(readAll(in));
        } catch (IOException e) {
            return null;
        }
    }

    static String readText(String name) { return readAsset(name); }

    /**
     * Creates or overwrites the file, and returns false instead of throwing on an I/O error.
     */
    static boolean writeBytesToFile(byte[] bytes, String path) {
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(bytes);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static boolean writeText(String text, String path) { return writeBytesToFile(toUtf8Bytes(text), path); }

    /**
     * Both streams close through try-with-resources; closing the GZIP stream writes its trailer,
     * which the target needs to be complete.
     */
    static boolean gzipFile(String source, String target) {
        try (InputStream in = new FileInputStream(source); OutputStream out = new GZIPOutputStream(new FileOutputStream(target))) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static boolean compressFile(String source, String target) { return gzipFile(source, target); }

    /**
     * The inner try closes the GZIP stream before toByteArray, so the result holds the trailer and
     * checksum.
     */
    static byte[] compress(byte[] data) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
                out.write(data);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Data that is not valid gzip raises an IOException, and the method then gives null.
     */
    static byte[] decompress(byte[] data) {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return readAll(in);
        } catch (IOException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Threads

    private static Handler mainHandler;
    /**
     * Made lazily as one single-thread executor, so tasks run one at a time in the order they are
     * sent.
     */
    private static ExecutorService worker;

    static boolean isOnMainThread() { return Looper.myLooper() == Looper.getMainLooper(); }

    /**
     * Synchronized so that only one Handler is made. The task is always posted, even from the main
     * thread, so it runs later and never at once.
     */
    static synchronized void runOnMainThread(Runnable task) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(task);
    }

    /**
     * Synchronized so that only one executor is ever made. Tasks therefore never run in parallel
     * with each other.
     */
    static synchronized void runInBackground(Runnable task) {
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor();
        }
        worker.execute(task);
    }

    static void runOnWorkerThread(Runnable task) { runInBackground(task); }

    /** True while a modal operation blocks taps. */
    static boolean isBusy() { return blockingOperation != null || blockingOverlay != null; }
    static boolean isInteractionBlocked() { return isBusy(); }
    static boolean isActionBlocked() { return isBusy(); }
    /**
     * Also true while the activity is finishing, so a refresh does not start on a screen that is
     * going away.
     */
    static boolean isRefreshSuppressed(Activity activity) { return isBusy() || activity.isFinishing(); }

    /**
     * The message is formatted only when debugging is on, so a disabled log costs only the check.
     */
    static void debugLog(String format, Object... args) {
        if (debugEnabled) {
            Log.d(logTag(), format(format, args));
        }
    }

    static void enableDebugLog() { debugEnabled = true; }

    /** Records the start of the session's time base. */
    static void initTimeBase(Timestamp start) {
        // Both time bases get the same start; lastRefresh and the other timestamps are left alone.
        appStartTime = start;
        referenceTime = start;
    }

    // ---------------------------------------------------------------------------------------
    // Activities, intents and sharing. A label names what is started, for the log.

    static void startActivity(Context context, Intent intent, String label) {
        // Logs the label first. A context that is not an activity needs FLAG_ACTIVITY_NEW_TASK, or
        // the platform refuses the start.
        ApplicationLog.logFormatted("AppUtils startActivity", "%s", label);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Only ActivityNotFoundException is caught and shown as a no-app alert; any other exception
     * still reaches the caller.
     */
    static void startActivitySafely(Context context, Intent intent, String label) {
        try {
            startActivity(context, intent, label);
        } catch (ActivityNotFoundException e) {
            showActivityError(context, e);
        }
    }

    /**
     * These aliases all call startActivity directly, so a missing target app throws to the caller.
     */
    static void startFileActivity(Context context, Intent intent, String label) { startActivity(context, intent, label); }
    static void startFileIntent(Context context, Intent intent, String label) { startActivity(context, intent, label); }
    static void startViewIntent(Context context, Intent intent, String label) { startActivity(context, intent, label); }
    static void openExternalUrl(Context context, Intent intent, String label) { startActivity(context, intent, label); }
    static void openLink(Context context, Intent intent, String label) { startActivity(context, intent, label); }

    /**
     * Logs the label and request code before starting, so the log ties a later result to this
     * request.
     */
    static void startActivityForResult(Activity activity, Intent intent, int requestCode, String label) {
        ApplicationLog.logFormatted("AppUtils startActivityForResult", "%s, %d", label, requestCode);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Catches only a missing target activity and shows the no-app alert on that activity.
     */
    static void startActivityForResultSafe(Activity activity, Intent intent, int requestCode, String label) {
        try {
            startActivityForResult(activity, intent, requestCode, label);
        } catch (ActivityNotFoundException e) {
            showActivityError(activity, e);
        }
    }

    /**
     * Goes through the fragment, so the result comes back to the fragment's onActivityResult.
     */
    static void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode, String label) {
        ApplicationLog.logFormatted("AppUtils startActivityFromFragment", "%s, %d", label, requestCode);
        fragment.startActivityForResult(intent, requestCode);
    }

    static Intent createViewIntent(String url) { return new Intent(Intent.ACTION_VIEW, Uri.parse(url)); }

    /** A view intent for a file of the app, through the content provider that shares it. */
    static Intent buildFileIntent(String path) {
        // The read permission flag lets the viewing app open the content URI that the provider
        // gives out.
        Intent intent = new Intent(Intent.ACTION_VIEW, fileUri(new File(path)));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * The authority is the package name plus ".fileprovider", which must match the provider that
     * the app declares. FileProvider throws IllegalArgumentException for a file outside its
     * configured paths.
     */
    private static Uri fileUri(File file) { return FileProvider.getUriForFile(appContext, appContext.getPackageName() + ".fileprovider", file); }

    /**
     * The MIME type comes from the caller; a missing viewer app gives the no-app alert instead of
     * an exception.
     */
    static void openFile(Context context, File file, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(fileUri(file), mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivitySafely(context, intent, file.getName());
    }

    /** What a share sends: a text, a link or a file, with its subject and type. */
    static final class ShareData {
        /**
         * subject wins over title, and body over text, in startShare; url is added on a new line
         * after the text.
         */
        String subject;
        String body;
        String text;
        String title;
        String url;
        String extra;
        String mimeType;
        File file;
        String[] recipients;
    }

    /** Hands data to the system's share sheet. */
    static void startShare(Context context, ShareData data) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Defaults to plain text when no type is set.
        intent.setType(data.mimeType != null ? data.mimeType : "text/plain");
        if (data.recipients != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, data.recipients);
        }
        String subject = data.subject != null ? data.subject : data.title;
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        // The body is preferred over text; a url is then added after a newline, or alone when
        // there is no text.
        String text = data.body != null ? data.body : data.text;
        if (data.url != null) {
            text = appendText(text, "\n", data.url);
        }
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        // A file is sent as a content URI with read permission, so the receiving app can open it.
        if (data.file != null) {
            intent.putExtra(Intent.EXTRA_STREAM, fileUri(data.file));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // The chooser's title is the subject, which may be null; a missing target app gives the
        // no-app alert.
        startActivitySafely(context, Intent.createChooser(intent, subject), "share");
    }

    static void share(Context context, ShareData data) { startShare(context, data); }
    static void shareData(Context context, ShareData data) { startShare(context, data); }
    static void shareWithIntent(Context context, ShareData data) { startShare(context, data); }

    /** An e-mail with subject, body and an optional attachment, to recipients (null for none). */
    static void sendEmail(Context context, String[] recipients, String subject, String body, File attachment) {
        ShareData data = new ShareData();
        data.subject = subject;
        data.body = body;
        data.file = attachment;
        data.recipients = recipients;
        // With an attachment the type is application/octet-stream; without one it is
        // message/rfc822, which mail apps answer to.
        data.mimeType = attachment != null ? "application/octet-stream" : "message/rfc822";
        startShare(context, data);
    }

    static void showShareDialog(Context context, String[] recipients, String subject, String body, File attachment) {
        sendEmail(context, recipients, subject, body, attachment);
    }

    static boolean copyToClipboard(String text, String label, Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Gives false when the service is missing or there is nothing to copy.
        if (clipboard == null || text == null) {
            return false;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
        return true;
    }

    /** Opens the app's store page. */
    static void openPlayStore(Activity activity) {
        // A device without a store app to open market links gets the no-app alert.
        startActivitySafely(activity, createViewIntent("market://details?id=" + activity.getPackageName()), "play store");
    }

    static void rateApp(Activity activity) { openPlayStore(activity); }

    // Alerts

    private static void alert(Context context, String title, String message) {
        // One OK button, localized; the dialog is shown at once on the given context.
        FadingAlertDialog dialog = new FadingAlertDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButton(localizedString("OK"));
        dialog.show();
    }

    /**
     * The exception's localized message may be null, and the dialog then has no message.
     */
    static void showError(Context context, Exception e) { alert(context, localizedString("Error"), e.getLocalizedMessage()); }
    static void showActivityError(Context context, Exception e) { alert(context, localizedString("NoAppTitle"), localizedString("NoAppMessage")); }

    /**
     * Logs the exception text first, so it is in the log even when the alert cannot show.
     */
    static void reportError(Context context, Exception e) {
        ApplicationLog.logFormatted("AppUtils reportError", "%s", e.toString());
        showError(context, e);
    }

    static void reportException(Context context, Exception e) { reportError(context, e); }
    static void handleException(Context context, Exception e) { reportError(context, e); }

    static void logError(Context context, Exception e) { ApplicationLog.logFormatted("AppUtils logError", "%s", e.toString()); }

    static void showUnsupported(Context context) { alert(context, localizedString("UnsupportedTitle"), localizedString("UnsupportedMessage")); }
    static void showNetworkError(Context context) { alert(context, localizedString("NetworkErrorTitle"), localizedString("NetworkErrorMessage")); }
    static void showBillingUnavailable(Context context) { alert(context, localizedString("BillingUnavailableTitle"), localizedString("BillingUnavailableMessage")); }

    // Window and action bar

    static void setHomeAsUpEnabled(AppCompatActivity activity, boolean enabled) {
        // An activity whose theme has no action bar gets null here, and the call then does
        // nothing.
        ActionBar bar = activity.getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    static void setHomeButtonEnabled(AppCompatActivity activity, boolean enabled) {
        ActionBar bar = activity.getSupportActionBar();
        if (bar != null) {
            bar.setHomeButtonEnabled(enabled);
        }
    }

    static void setToolbarVisible(AppCompatActivity activity, boolean visible) {
        ActionBar bar = activity.getSupportActionBar();
        if (bar != null) {
            if (visible) {
                bar.show();
            } else {
                bar.hide();
            }
        }
    }

    private static void setWindowFlag(Activity activity, int flag, boolean on) {
        if (on) {
            activity.getWindow().addFlags(flag);
        } else {
            activity.getWindow().clearFlags(flag);
        }
    }

    /**
     * The fullscreen flag hides the status bar, so visible clears it and hidden sets it.
     */
    static void setStatusBarVisible(Activity activity, boolean visible) { setWindowFlag(activity, WindowManager.LayoutParams.FLAG_FULLSCREEN, !visible); }

    static void setNavigationBarVisible(Activity activity, boolean visible) {
        View decor = activity.getWindow().getDecorView();
        // 0 clears every system UI flag. Hiding uses sticky immersive mode, so a swipe shows the
        // bars only for a short time.
        decor.setSystemUiVisibility(visible ? 0 : View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /** Keeps the screen on while the setting asks it to (screenOn 1), or when on is set. */
    static void applyKeepScreenOn(Activity activity, boolean on) { setWindowFlag(activity, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, on || screenOn == 1); }
    /**
     * With on false, the flag follows screenOn alone and is cleared when screenOn is not 1.
     */
    static void applyScreenOn(Activity activity) { applyKeepScreenOn(activity, false); }
    static void applyWindowFlags(Activity activity, boolean on) { applyKeepScreenOn(activity, on); }
    static void applyFullScreen(Activity activity, boolean on) { setWindowFlag(activity, WindowManager.LayoutParams.FLAG_FULLSCREEN, on); }

    /** Locks the orientation the setting names: 1 portrait, 2 landscape, else free. */
    static void applyOrientationLock(Activity activity, boolean lock) {
        // A fixed setting of 1 or 2 wins over the lock flag. lock freezes the current orientation
        // only when the setting is neither.
        int orientation = screenOrientation == 1 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : screenOrientation == 2 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : lock ? ActivityInfo.SCREEN_ORIENTATION_LOCKED : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        activity.setRequestedOrientation(orientation);
    }

    static void applyOrientation(Activity activity, boolean lock) { applyOrientationLock(activity, lock); }

    /** Black for the black stopwatch background, else the system's light or dark. */
    static void applyTheme(Activity activity, boolean dark) {
        // Either dark or the black stopwatch setting gives a black background; otherwise it is
        // white.
        activity.getWindow().getDecorView().setBackgroundColor(dark || stopwatchBackground == ThemeMode.Black ? ThemeColors.blackBackground : ThemeColors.whiteBackground);
    }

    /** Window settings that follow the app settings, applied as an activity resumes. */
    static void updateActivityState(Activity activity) {
        // Reapplies both window settings from the current settings, so a change made on another
        // screen shows when this one resumes.
        applyKeepScreenOn(activity, false);
        applyOrientationLock(activity, false);
    }

    /** Takes the app context from an activity that starts before the application set it. */
    static void verifyActivityState(Activity activity) {
        // Uses the application context, not the activity, so the stored context does not hold on
        // to the activity.
        if (appContext == null) {
            appContext = activity.getApplicationContext();
        }
    }

    /**
     * recreate rebuilds the activity with its saved state, so theme and language changes take
     * effect.
     */
    static void refreshActivity(Activity activity) { activity.recreate(); }

    /** Saves the paid state and the log, then ends the process. */
    static void terminateApp() {
        // The order matters: purchases and the log are saved and closed before killProcess, which
        // ends the process at once without running any later code or finally blocks.
        PaidUserDefaults.save();
        ApplicationLog.logLine("AppUtils terminateApp");
        ApplicationLog.close();
        Process.killProcess(Process.myPid());
    }

    static void exitApp() { terminateApp(); }
    static void exitProcess() { terminateApp(); }

    /**
     * previousHandler holds the default handler found at install, so the new one can chain to it;
     * installedHandler lets a second install see that it is already in place.
     */
    private static Thread.UncaughtExceptionHandler previousHandler;
    private static Thread.UncaughtExceptionHandler installedHandler;

    static boolean isExceptionHandlerEnabled() { return getPreferences().getBoolean("exceptionHandler", false); }
    static void setExceptionHandlerEnabled(boolean value) { getPreferences().edit().putBoolean("exceptionHandler", value).apply(); }

    /** Logs uncaught exceptions to the app log before the default handler runs. */
    static void installExceptionHandler() {
        // Skips a second install while this handler is still the default, so previousHandler is
        // never set to the handler itself, which would make it call itself.
        if (installedHandler != null && Thread.getDefaultUncaughtExceptionHandler() == installedHandler) {
            return;
        }
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The lambda reads previousHandler when a crash happens, not at install. It logs the error
        // and the stack first, then hands on, so the platform's own crash handling still runs.
        installedHandler = (thread, error) -> {
            ApplicationLog.logFormatted("AppUtils uncaughtException", "%s", error.toString());
            ApplicationLog.logStackTrace(error.getStackTrace());
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, error);
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(installedHandler);
    }

    static void uninstallExceptionHandler() {
        // Puts back the handler saved at install, and forgets it so a later install saves afresh.
        if (previousHandler != null) {
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
            previousHandler = null;
        }
    }

    /** Throws on purpose, so that support can check crash reporting. */
    static void throwTestException(int code) { throw new AppException(format("test exception %d", code)); }

    /**
     * A linear map of RSSI: -100 dBm or lower gives 0, and -50 or higher gives 100. For example,
     * -70 gives 60.
     */
    static int toSignalPercent(int rssi) { return Math.max(0, Math.min(100, 2 * (rssi + 100))); }

    // ---------------------------------------------------------------------------------------
    // Further helpers named by single callers

    /** Whether a name starts with prefix: (0, prefix length), else (Integer.MAX_VALUE, 0). */
    static IntPair findIntPair(String name, String prefix) {
        // The not-found start is Integer.MAX_VALUE, the same as indexOf's, so callers test both
        // the same way.
        return name != null && name.startsWith(prefix) ? IntPair.of(0, prefix.length()) : IntPair.of(Integer.MAX_VALUE, 0);
    }

    /** The index part of a name after its prefix, e.g. "12" of "interval12". */
    static String buildIndexKey(String name, int start) { return name.substring(start); }

    /** A file name without its extension, as the audio list keys its files. */
    static String fileIdFor(String fileName) {
        // dot > 0, so a name whose only dot is its first character stays whole. For example,
        // "mile.m4a" gives mile, and ".hidden" stays .hidden.
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /** Map bounds as a rectangle of longitude (x) and latitude (y). */
    static FloatRect boundsToRect(LatLngBounds bounds) {
        // The origin is the south-west corner. The width is the longitude span and the height the
        // latitude span, both in degrees.
        return FloatRect.fromDoubles(bounds.southwest.longitude, bounds.southwest.latitude,
                bounds.northeast.longitude - bounds.southwest.longitude, bounds.northeast.latitude - bounds.southwest.latitude);
    }

    /** A camera move that shows rect in a view of size, padding dp around it; null for no area. */
    static CameraUpdateHolder fitBounds(FloatRect rect, Dimensions size, float padding) {
        // An invalid rect gives null, so callers must check before moving the camera. Padding is
        // given in dp and turned into pixels.
        if (rect.isInvalid()) {
            return null;
        }
        LatLngBounds bounds = new LatLngBounds(new LatLng(rect.getTop(), rect.getLeft()), new LatLng(rect.getBottom(), rect.getRight()));
        return new CameraUpdateHolder(bounds, Math.round(size.width), Math.round(size.height), dpToPx(padding));
    }

    static String buildUrl(String format, Object... args) { return format(format, args); }
    static String formatPattern(String format, Object... args) { return format(format, args); }
    static String normalizeText(String text) { return normalizeSpaces(text); }
    /**
     * Joins first and last with a blank, or gives whichever one is not empty.
     */
    static String joinNames(String first, String last) { return appendText(first, " ", last); }
    static int countOf(Collection<?> items) { return sizeOf(items); }
    static Context wrapContext(Context context) { return context; }

    /** A distance as whole and hundredths parts, e.g. 3 and 25 give "3.25". */
    static String formatDistanceParts(int whole, int fraction, boolean units) {
        // The fraction is padded to two digits, so 3 and 5 give 3.05. Unlike the other formatters,
        // it uses decimalSeparator, and the unit is the current setting's label.
        return withUnit(format("%d%s%02d", whole, decimalSeparator, fraction), units, distanceUnitLabel(distanceUnit));
    }

    /**
     * These label aliases all go through the string table keys that unitKeySuffix builds.
     */
    static String distanceUnitName(DistanceUnit unit) { return distanceUnitLabel(unit); }
    static String speedUnitName(DistanceUnit unit) { return speedUnitLabel(unit); }
    static String altitudeUnitName(DistanceUnit unit) { return minorDistanceUnitLabel(unit); }
    static String elevationUnitLabel(DistanceUnit unit) { return minorDistanceUnitLabel(unit); }

    static double toDistance(DistanceUnit unit, double meters) { return convertDistance(unit, meters); }
    static double toAltitudeDistance(DistanceUnit unit, double meters) { return convertElevation(unit, meters); }
    static double toDisplayDistance(double meters, LengthUnit unit) { return convert(meters, unit); }
    static double unitFactor(DistanceUnit unit, double meters) { return convertDistance(unit, meters); }
    static double getDistanceScale(DistanceUnit unit, int speed) { return convertSpeed(unit, speed); }
    static double getPaceScale(DistanceUnit unit, int pace) { return convertPace(unit, pace); }
    static double scaleDistance(DistanceUnit unit, double meters) { return convertDistance(unit, meters); }
    static double scaleSpeed(DistanceUnit unit, double speed) { return convertSpeed(unit, speed); }
    static double convertRate(DistanceUnit unit, double speed) { return convertSpeed(unit, speed); }
    static double convertTime(DistanceUnit unit, double pace) { return convertPace(unit, pace); }
    static double toSeconds(int unitSystem, double pace) { return convertPace(unitOf(unitSystem), pace); }

    /** Cadences are per minute in every unit system. */
    static double scaleCadence(DistanceUnit unit, double value) { return value; }
    /**
     * Cadence is left unchanged whatever the unit.
     */
    static double convertCadence(DistanceUnit unit, double value) { return value; }

    /** Work is stored in joules and shown in kilojoules. */
    static double scalePower(double joules) { return joules / 1000.0; }

    /**
     * Revolutions times circumference, e.g. 1000 turns of a 2.1 m wheel give 2100 m.
     */
    static double computeDistance(long revolutions, double circumference) { return revsToDistance(revolutions, circumference); }
    static double speedFrom(double meters, double seconds) { return computeSpeed(meters, seconds); }
    static double paceFrom(double meters, double seconds) { return computePace(meters, seconds); }
    static double safeDivide(double a, double b) { return divide(a, b); }

    static boolean hasHeartRate(int bpm) { return isValidHeartRate(bpm); }
    static boolean hasCycleCadence(int rpm) { return rpm > 0; }
    static boolean hasStepCadence(int stepsPerMinute) { return stepsPerMinute > 0; }
    static boolean isTemperatureSet(int celsius) { return isValidTemp(celsius); }
    static boolean isAltitudeValid(double meters) { return isValidAltitude(meters); }
    /**
     * Climb and descent are totals, so zero is valid and only a negative marker fails.
     */
    static boolean isValidClimb(double meters) { return meters >= 0.0; }
    static boolean isValidDescent(double meters) { return meters >= 0.0; }
    static boolean isValidSecondary(double meters) { return isValidAltitude(meters); }
    static boolean isValidStepLength(double meters) { return meters > 0.0; }
    static boolean isValidTimeLimit(double seconds) { return seconds > 0.0; }
    /**
     * Zero counts as defined; only the negative marker does not.
     */
    static boolean isDefined(double value) { return value >= 0.0; }
    static boolean isInvalid(double value) { return value < 0.0; }
    static boolean isInvalidValue(double value) { return value < 0.0; }
    static boolean isMissing(double value) { return value < 0.0; }
    static boolean isUnset(double value) { return value < 0.0; }
    static boolean isUnsetValue(double value) { return value < 0.0; }
    static boolean isNoData(double value) { return value < 0.0; }
    static boolean isFlaggedSample(double value) { return value < 0.0; }
    static boolean isMarkedValue(double value) { return value < 0.0; }
    static boolean isHiddenIndex(double value) { return value < 0.0; }
    static boolean isStopFlagged(double value) { return value < 0.0; }
    static boolean isPausedMarker(double value) { return value < 0.0; }

    /** A fix that has a position. */
    static boolean isUsableConverter(CoordinateConverter location) { return isValidCoordinate(location); }

    static boolean isOffline() { return appOffline; }
    /**
     * Asks RunModel directly, so it follows the recording state at call time.
     */
    static boolean isTracking() { return RunModel.isActive(); }
    /**
     * Both setters write sensorsBlocked, the same field as setSensorsDisabled.
     */
    static void setBluetoothDisabled(boolean value) { sensorsBlocked = value; }
    static void setSensorsDisconnected(boolean value) { sensorsBlocked = value; }

    /** Location culling follows the GPS error reduction setting; Auto leaves it on. */
    static boolean isLpCullEnabled() { return gpsErrorReduction != AutoMode.Off; }

    /** Maintenance compacts and restores data by default. */
    static boolean isDefaultEnabled() { return true; }
    static boolean isCompactByDefault() { return true; }

    /** The graph's developer modes follow the support levels. */
    static boolean isModeEnabled(int level) { return isDevBuild(level); }

    /** Upgrade tiers: 1 Pro, 2 Elite. The stored purchases decide; nothing here unlocks. */
    static boolean isTierActive(int tier) { return tier == 1 ? AppState.hasPro() : tier == 2 && AppState.hasElite(); }
    /**
     * Locked unless the stored purchases show the Elite tier.
     */
    static boolean isFeatureLocked() { return !AppState.isElite(); }
    static boolean hasFullAccess(Activity activity) { return AppState.isElite(); }

    /** The name that the first run's consent message opens with: the app's, as its neighbours' formats take. */
    static String getUserName() { return getAppName(); }

    /**
     * The welcome format from the string table gets the app name as its argument.
     */
    static String getWelcomeSubtitle() { return format(localizedString("SetupWelcomeSubtitleFmt"), getAppName()); }

    /** The workout notes name the app the plan comes from. */
    static String getNotesFormatArgument() { return getAppName(); }

    /** The app name and the date of today, for e-mail update subjects. */
    static Object[] subjectArgs() {
        // The date is formatted in the medium style of the app's locale, in the device's time
        // zone.
        return new Object[] {getAppName(), java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, LanguageManager.getLocale()).format(new Timestamp())};
    }

    /** Reads the app version and build into the log, once the database is open. */
    static void loadAppInfo() {
        // Writes the name, version and build to the log in one line.
        ApplicationLog.logFormatted("AppUtils loadAppInfo", "%s", getBuildInfo());
    }

    /** Writes the odometer totals of the whole history to the app log. */
    static void logOdometerData() {
        // Totals over every row of the run table; with no runs, COUNT is 0 and the SQL SUMs are
        // NULL.
        SQLStatement statement = new SQLStatement("SELECT COUNT(*), SUM(distance), SUM(runTime) FROM run");
        if (statement.step()) {
            ApplicationLog.logFormatted("AppUtils logOdometerData", "runs=%d, distance=%.0f, time=%.0f",
                    statement.columnInt(), statement.columnDouble(), statement.columnDouble());
        }
        statement.close();
    }

    /** Whether an upload account is registered: a user id is stored. */
    static boolean isUploadRegistered() { return hasText(getPreferences().getString("uploadUserID", null)); }

    /**
     * Forwards to TimeFormat with the hours flag off, like the stopwatch times below.
     */
    static String formatTimeOffset(double seconds) { return TimeFormat.format(seconds, false); }
    static boolean hasEntries(JSONArray array) { return isNonEmptyArray(array); }

    /** Tells the open screens that what they show has changed. */
    static void refreshDisplay() { EventHub.publish("RefreshDisplayNotification"); }
    /**
     * Only publishes the refresh notice; no stored state is reset here.
     */
    static void resetLaunchState() { refreshDisplay(); }

    /**
     * The live text of a metric for the run at context, as the stat picker previews it; "--" for a
     * metric without a reading.
     */
    static String formatMetric(MetricField kind, StopwatchContext context) {
        // Reads the live RunModel values at call time with the current distance unit. A value that
        // RunModel reports as null shows "--", and so does any field without a case of its own.
        DistanceUnit unit = distanceUnit;
        switch (kind) {
            case RunTime:
                // The three time metrics go through TimeFormat with the hours flag off.
                return TimeFormat.format(RunModel.getElapsedTime(), false);
            case StoppedTime:
                return TimeFormat.format(RunModel.getStoppedTime(), false);
            case TotalTime:
                return TimeFormat.format(RunModel.getTotalTime(), false);
            case Distance:
                // precise is set, so the distance always shows two decimals, e.g. 5.00.
                return formatDistance(unit, RunModel.getDistance(), false, false, true);
            case Speed:
            case SpeedPace:
                // The speed and pace variants share this case and both show a speed, not a pace.
                return RunModel.getCurrentSpeed() != null ? formatSpeed(unit, RunModel.getCurrentSpeed(), false) : "--";
            case AverageSpeed:
            case AverageSpeedPace:
                return RunModel.getAverageSpeed() != null ? formatSpeed(unit, RunModel.getAverageSpeed(), false) : "--";
            case AveragePace:
                return RunModel.getAveragePace() != null ? formatPace(unit, RunModel.getAveragePace(), false) : "--";
            case Ascent:
                return formatElevation(unit, RunModel.getAscent(), false, true);
            case Descent:
                return formatElevation(unit, RunModel.getDescent(), false, true);
            case Elevation:
                return RunModel.getElevation() != null ? formatElevation(unit, RunModel.getElevation(), false, true) : "--";
            case Calories:
                // useCalories off means kilojoules, so the flag is passed in negated.
                return formatEnergy(RunModel.getEnergy(), !useCalories);
            case HeartRate:
                return RunModel.getHeartRateValue() != null ? formatHeartRate(RunModel.getHeartRateValue(), false) : "--";
            case Power:
                return RunModel.getPower() != null ? formatPower(RunModel.getPower(), false) : "--";
            case CycleCadence:
                return RunModel.getCadenceValue() != null ? formatCadence(RunModel.getCadenceValue(), false) : "--";
            case Steps:
                return RunModel.getStepCount() != null ? formatSteps(RunModel.getStepCount(), false) : "--";
            default:
                return "--";
        }
    }

    static String distanceUnitFormat(DistanceUnit unit) { return distanceUnitLabel(unit); }
    static String getDistanceUnitLabel(DistanceUnit unit) { return distanceUnitLabel(unit); }
    static String ascentUnitFormat(DistanceUnit unit) { return minorDistanceUnitLabel(unit); }
    static String elevationUnit(DistanceUnit unit) { return minorDistanceUnitLabel(unit); }
    static String getAltitudeUnitLabel(DistanceUnit unit) { return minorDistanceUnitLabel(unit); }
    static String speedUnit(DistanceUnit unit) { return speedUnitLabel(unit); }
    static String speedUnitFormat(DistanceUnit unit) { return speedUnitLabel(unit); }
    static String getSpeedUnitLabel(DistanceUnit unit) { return speedUnitLabel(unit); }

    /** Normalized power over the threshold power, the intensity factor; -1 without a threshold. */
    static double computeIntensity(int normalized, int threshold) { return threshold > 0 ? (double) normalized / threshold : -1.0; }

    /**
     * The training stress of seconds at normalized power against the threshold: 100 for an hour at
     * the threshold. -1 without a threshold.
     */
    static double computeTrainingLoad(double seconds, int normalized, int threshold) {
        // A threshold of 0 or below gives -1 before any division is made.
        if (threshold <= 0) {
            return -1.0;
        }
        double intensity = (double) normalized / threshold;
        // Seconds times normalized power times intensity, divided by threshold times 3600, times
        // 100. An hour at the threshold gives 100. For example, 1800 s at 220 W against 200 W has
        // an intensity of 1.1, and 1800 × 220 × 1.1 / 720000 × 100 gives 60.5.
        return seconds * normalized * intensity / (threshold * 3600.0) * 100.0;
    }

}
