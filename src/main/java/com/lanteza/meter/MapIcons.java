/*
 * Produces map marker images by name and caches bitmaps, drawables and map bitmap descriptors in
 * static maps. A name whose base part matches an interval, mile or kilometer prefix plus a number
 * gets a distance badge drawn by createDistanceIcon; any other name loads a drawable resource.
 * init must run before any lookup, clearCaches empties the maps, and release drops them, so
 * lookups would hit a null map until init runs again.
 */
package com.lanteza.meter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

abstract class MapIcons {
    // region Cache management

    static void init() {
        ApplicationLog.logDebug("MapIcon init");

        bitmapCache = new HashMap<>();
        descriptorCache = new HashMap<>();
        drawableCache = new HashMap<>();
    }

    static void clearCaches() {
        if (bitmapCache != null) {
            bitmapCache.clear();
        }

        if (descriptorCache != null) {
            descriptorCache.clear();
        }

        if (drawableCache != null) {
            drawableCache.clear();
        }
    }

    static void release() {
        bitmapCache = null;
        descriptorCache = null;
        drawableCache = null;
    }

    // endregion

    // region Map icons support

    static BitmapDescriptor descriptorByName(String name) {
        // Checks its cache, then converts the result of bitmapByName. A RuntimeException from the
        // map library is logged and null is returned.
        BitmapDescriptor descriptor = descriptorCache.get(name);

        if (descriptor != null) {
            return descriptor;
        }

        Bitmap bitmap = bitmapByName(name);

        if (bitmap != null) {
            try {
                descriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
            } catch (RuntimeException e) {
                ApplicationLog.logFormatted("MapIcon imageBitmapDescriptorWithName", "exception, %s", e.toString());
            }
        }

        return descriptor;
    }

    /**
     * Draws the number in white over a blank marker image 32 dp square, and adds the unit line for
     * miles and kilometers. The text box iconRect spans x 12..21 dp, so it is 9 dp wide. Any unit
     * other than Kilometer or Mile gets an empty unit string.
     */
    static Bitmap createDistanceIcon(MeasureUnit measureUnit, int distance) {
        String numberString = Integer.toString(distance);
        String unitString;

        if (measureUnit == MeasureUnit.Kilometer) {
            unitString = "km";
        } else if (measureUnit == MeasureUnit.Mile) {
            unitString = "mi";
        } else {
            unitString = "";
        }

        Rect rect = new Rect(0, 0, AppUtils.dpToPx(32), AppUtils.dpToPx(32));
        Rect iconRect;
        String resourceName;

        if (measureUnit == MeasureUnit.Interval) {
            // Intervals draw no unit line, so their text box starts lower, at 14.5 dp instead of
            // 9.5 dp.
            iconRect = new Rect(AppUtils.dpToPx(12), AppUtils.dpToPx(14.5f), AppUtils.dpToPx(21), AppUtils.dpToPx(24));
            resourceName = "icon_blank_map_interval";
        } else {
            iconRect = new Rect(AppUtils.dpToPx(12), AppUtils.dpToPx(9.5f), AppUtils.dpToPx(21), AppUtils.dpToPx(24));
            resourceName = "icon_blank_map_distance";
        }

        Drawable drawable = AppUtils.loadDrawable(resourceName);
        float numberSize = AppUtils.dpToPx(3.33f);
        float unitSize = AppUtils.dpToPx(2.5f);
        Paint numberPaint = new Paint();
        numberPaint.setColor(Color.WHITE);
        numberPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        AppUtils.createTextStyle(numberSize, false).apply(numberPaint);
        Paint unitPaint = new Paint();
        unitPaint.setColor(Color.WHITE);
        unitPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        AppUtils.createLabelTextStyle(unitSize, false).apply(unitPaint);
        Rect numberRect = new Rect();

        numberPaint.getTextBounds(numberString, 0, numberString.length(), numberRect);

        Rect unitRect = new Rect();

        unitPaint.getTextBounds(unitString, 0, unitString.length(), unitRect);

        // Widens the bitmap by however much the number or unit overflows the 9 dp text box, never
        // by less than zero. For example, at 1 px per dp a 15 px number gives extra 6, a bitmap 38
        // px wide, and a text box shifted 3 px right so the text stays centered.
        int extra = Math.max(Math.max(0, numberRect.width() - iconRect.width()), unitRect.width() - iconRect.width());

        iconRect.offset(extra / 2, 0);
        // left becomes the baseline x: centered in the text box, minus the glyph's own left offset
        // and one pixel. top is used as the baseline y, one text height below the top of the box.
        numberRect.offsetTo(iconRect.centerX() - numberRect.width() / 2 - numberRect.left - 1, iconRect.top + numberRect.height());
        // The unit baseline sits 2 px plus its own height below the number baseline.
        unitRect.offsetTo(iconRect.centerX() - unitRect.width() / 2 - unitRect.left - 1, iconRect.top + numberRect.height() + 2 + unitRect.height());

        Bitmap result = Bitmap.createBitmap(rect.width() + extra, rect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        // The blank image is stretched to the widened size, so the badge background grows along
        // with the text.
        drawable.setBounds(0, 0, rect.width() + extra, rect.height());
        drawable.draw(canvas);
        canvas.drawText(numberString, numberRect.left, numberRect.top, numberPaint);

        if (measureUnit != MeasureUnit.Interval) {
            canvas.drawText(unitString, unitRect.left, unitRect.top, unitPaint);
        }

        return result;
    }

    static Bitmap bitmapByName(String name) {
        Bitmap bitmap = bitmapCache.get(name);

        if (bitmap != null) {
            return bitmap;
        }

        // Only the part before the first dot is matched against the prefixes; the full name is
        // still the cache key and the resource name.
        String[] parts = name.split(Pattern.quote("."));

        String baseName = parts[0];

        IntPair intPair = AppUtils.findIntPair(baseName, resInterval);

        // Prefixes are tried in the order interval, mile, kilometer, and Integer.MAX_VALUE in
        // first means no match. If the key from buildIndexKey does not parse as an int, the bitmap
        // stays null and nothing is cached.
        if (intPair.first != Integer.MAX_VALUE) {
            Integer value = AppUtils.parseIntOrNull(AppUtils.buildIndexKey(baseName, intPair.second));

            if (value != null) {
                bitmap = createDistanceIcon(MeasureUnit.Interval, value);
            }
        } else {
            intPair = AppUtils.findIntPair(baseName, resMile);

            if (intPair.first != Integer.MAX_VALUE) {
                Integer value = AppUtils.parseIntOrNull(AppUtils.buildIndexKey(baseName, intPair.second));

                if (value != null) {
                    bitmap = createDistanceIcon(MeasureUnit.Mile, value);
                }
            } else {
                intPair = AppUtils.findIntPair(baseName, resKilometer);

                if (intPair.first != Integer.MAX_VALUE) {
                    Integer value = AppUtils.parseIntOrNull(AppUtils.buildIndexKey(baseName, intPair.second));

                    if (value != null) {
                        bitmap = createDistanceIcon(MeasureUnit.Kilometer, value);
                    }
                } else {
                    // A name that matches no prefix loads the resource under its full name and
                    // converts it to a bitmap.
                    Drawable drawable = AppUtils.loadDrawable(name);

                    if (drawable != null) {
                        bitmap = AppUtils.toBitmap(drawable);
                    }
                }
            }
        }

        // Only hits are cached, so an unknown name is looked up again on every call.
        if (bitmap != null) {
            bitmapCache.put(name, bitmap);
        }

        return bitmap;
    }

    /**
     * Matches names the same way as bitmapByName but keeps its own cache, wrapping each generated
     * bitmap with AppUtils.toDrawable instead of reusing bitmapCache entries.
     */
    static Drawable drawableByName(String name) {
        Drawable drawable = drawableCache.get(name);

        if (drawable != null) {
            return drawable;
        }

        String[] parts = name.split(Pattern.quote("."));

        String baseName = parts[0];

        IntPair intPair = AppUtils.findIntPair(baseName, resInterval);

        if (intPair.first != Integer.MAX_VALUE) {
            Integer value = AppUtils.parseIntOrNull(AppUtils.buildIndexKey(baseName, intPair.second));

            if (value != null) {
                Bitmap bitmap = createDistanceIcon(MeasureUnit.Interval, value);

                if (bitmap != null) {
                    drawable = AppUtils.toDrawable(bitmap);
                }
            }
        } else {
            intPair = AppUtils.findIntPair(baseName, resMile);

            if (intPair.first != Integer.MAX_VALUE) {
                Integer value = AppUtils.parseIntOrNull(AppUtils.buildIndexKey(baseName, intPair.second));

                if (value != null) {
                    Bitmap bitmap = createDistanceIcon(MeasureUnit.Mile, value);

                    if (bitmap != null) {
                        drawable = AppUtils.toDrawable(bitmap);
                    }
                }
            } else {
                intPair = AppUtils.findIntPair(baseName, resKilometer);

                if (intPair.first != Integer.MAX_VALUE) {
                    Integer value = AppUtils.parseIntOrNull(AppUtils.buildIndexKey(baseName, intPair.second));

                    if (value != null) {
                        Bitmap bitmap = createDistanceIcon(MeasureUnit.Kilometer, value);

                        if (bitmap != null) {
                            drawable = AppUtils.toDrawable(bitmap);
                        }
                    }
                } else {
                    drawable = AppUtils.loadDrawable(name);
                }
            }
        }

        if (drawable != null) {
            drawableCache.put(name, drawable);
        }

        return drawable;
    }

    // endregion

    // region Static private data members

    private static Map<String, Bitmap> bitmapCache;
    private static Map<String, BitmapDescriptor> descriptorCache;
    private static Map<String, Drawable> drawableCache;
    private static final String resInterval = "icon_interval";
    private static final String resMile = "icon_mile";
    private static final String resKilometer = "icon_kilometer";

    // endregion
}
