/*
 * Builds two-state tint lists: a disabled color derived from the theme, and the caller's color for
 * every other state.
 */
package com.lanteza.meter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

import androidx.core.graphics.ColorUtils;

/**
 * Utility for creating color state lists (tint lists) for programmatically customized widgets.
 */
abstract class ColorStates {

    private static final int[] DISABLED_STATE = {-android.R.attr.state_enabled};
    private static final int[] PRESSED_STATE = {android.R.attr.state_pressed};
    private static final int[] FOCUSED_STATE = {android.R.attr.state_focused};
    private static final int[] EMPTY_STATE = new int[0];

    static ColorStateList createColorStateList(Context context, int requestedColor) {
        // The disabled spec comes first because a ColorStateList uses the first spec that matches,
        // and the empty spec matches any state. In the reverse order the disabled color would
        // never show.
        int[][] states = new int[2][];
        int[] colors = new int[2];

        states[0] = DISABLED_STATE;
        colors[0] = getDisabledColor(context);

        states[1] = EMPTY_STATE;
        colors[1] = requestedColor;

        return new ColorStateList(states, colors);
    }

    private static int getDisabledColor(Context context) {
        var tv = new TypedValue();
        // The disabled color is the theme color with its alpha scaled by the theme's
        // disabledAlpha. For example, alpha 255 with disabledAlpha 0.5 becomes round(127.5) = 128.
        context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, tv, true);
        var alpha = tv.getFloat();

        int baseColor = getThemeColor(context, 2130903279);
        baseColor = ColorUtils.setAlphaComponent(baseColor, Math.round(Color.alpha(baseColor) * alpha));
        return baseColor;
    }

    private static int getThemeColor(Context context, int attr) {
        // Reads one attribute from the theme, and a missing value yields 0. The TypedArray is
        // recycled even if reading throws.
        TypedArray a = context.obtainStyledAttributes(null, new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
