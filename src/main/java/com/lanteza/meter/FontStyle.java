package com.lanteza.meter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;

/**
 * A typeface and a size in scaled pixels (sp). A style that is not scaled keeps its size when the
 * user's font scale changes.
 */
final class FontStyle {
    private final Typeface typeface;
    private final float size;

    FontStyle(FontVariant variant, double size) {
        this(variant, (float) size, true);
    }

    FontStyle(FontVariant variant, float size, boolean scaled) {
        this.typeface = typefaceOf(variant);
        this.size = scaled ? size : size / Resources.getSystem().getConfiguration().fontScale;
    }

    /**
     * The largest size, adjust sp smaller, at which sample fits into width by height pixels; a
     * bound of 0 or less does not limit. E.g. "4:44:44" in a 300 px column.
     */
    FontStyle(FontVariant variant, Context context, double width, double height, String sample, int adjust) {
        this.typeface = typefaceOf(variant);
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        Paint paint = new Paint();
        paint.setTypeface(typeface);
        float fit = 200f;
        for (float sp = 200f; sp > 6f; sp -= 1f) {
            paint.setTextSize(sp * scaledDensity);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            boolean fitsWidth = width <= 0.0 || paint.measureText(sample) <= width;
            boolean fitsHeight = height <= 0.0 || metrics.descent - metrics.ascent <= height;
            fit = sp;
            if (fitsWidth && fitsHeight) {
                break;
            }
        }
        this.size = Math.max(fit + adjust, 1f);
    }

    private static Typeface typefaceOf(FontVariant variant) {
        switch (variant) {
            case BoldApp:
            case BoldStat:
                return Typeface.DEFAULT_BOLD;
            case ItalicApp:
                return Typeface.defaultFromStyle(Typeface.ITALIC);
            case BoldItalicApp:
                return Typeface.defaultFromStyle(Typeface.BOLD_ITALIC);
            case LightStat:
                return Typeface.create("sans-serif-light", Typeface.NORMAL);
            case MediumStat:
                return Typeface.create("sans-serif-medium", Typeface.NORMAL);
            default:
                return Typeface.DEFAULT;
        }
    }

    float getSize() {
        return size;
    }

    Typeface getTypeface() {
        return typeface;
    }

    void apply(Paint paint) {
        applyTo(paint);
    }

    void applyTo(Paint paint) {
        paint.setTypeface(typeface);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, Resources.getSystem().getDisplayMetrics()));
    }
}
