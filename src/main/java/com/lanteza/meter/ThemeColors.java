/*
 * Holds the app's colors as packed ARGB ints. A small base palette comes first, and the many role
 * names alias those values, so changing a base color moves every role tied to it. Light and dark
 * pairs give separate values for each background. The static methods build a color from 0 to 1
 * components, pick a color per ActivityType with a darkened version for dark backgrounds, and map
 * a ColorScheme to a palette color by the words in its name.
 */
package com.lanteza.meter;

import android.graphics.Color;

/**
 * The app's colors as ARGB ints. Text colors keep contrast with the background they are named
 * for; accents and tints tell controls and their states apart.
 */
final class ThemeColors {

    /**
     * Only static constants and methods live here, so no instance is made.
     */
    private ThemeColors() {
    }

    /**
     * Base palette; most role constants below reuse these values instead of repeating hex
     * literals.
     */
    static final int red = 0xFFE53935;
    static final int orange = 0xFFFB8C00;
    static final int yellow = 0xFFFDD835;
    static final int green = 0xFF43A047;
    static final int blue = 0xFF1E88E5;
    static final int violet = 0xFF8E24AA;
    static final int pink = 0xFFD81B60;
    static final int gray = 0xFF8E8E93;
    static final int backgroundGray = 0xFFEFEFF4;
    static final int transparent = Color.TRANSPARENT;

    // Text
    static final int textPrimary = 0xFF000000;
    /**
     * These text roles all alias textPrimary, opaque black, and differ only in name.
     */
    static final int textColor = textPrimary;
    static final int defaultColor = textPrimary;
    static final int cellText = textPrimary;
    static final int gridTextColor = textPrimary;
    /**
     * Mid gray for secondary text; the detail, status and muted roles below share it.
     */
    static final int secondaryText = 0xFF6D6D72;
    static final int detailTextColor = secondaryText;
    static final int statusText = secondaryText;
    static final int mutedColor = secondaryText;
    static final int selectedTextColor = blue;
    static final int negativeTextColor = red;
    static final int alertText = red;
    static final int linkColor = blue;
    static final int actionTextColor = 0xFFFFFFFF;
    static final int highlightedTextColor = 0xFFFFFFFF;

    // Tints and accents
    static final int accent = blue;
    static final int accentColor = accent;
    static final int primaryTint = green;
    static final int stopTint = red;
    static final int lapTint = orange;
    static final int neutralTint = gray;
    static final int iconTint = blue;
    static final int iconColor = blue;
    static final int iconTintColor = blue;
    static final int menuIconColor = 0xFFFFFFFF;
    static final int menuIconTint = menuIconColor;
    static final int toolbarTint = menuIconColor;
    static final int barIconColor = secondaryText;
    static final int statusIconTint = secondaryText;
    static final int gridIconColor = blue;
    static final int markerColor = red;
    static final int badgeColor = orange;
    static final int selectedColor = blue;
    static final int unselectedColor = gray;
    static final int placeholder = backgroundGray;
    static final int actionBackgroundColor = red;
    static final int highlightedBackgroundColor = blue;

    // Paths on the map
    static final int currentPathColor = blue;
    static final int officialPathColor = red;
    /**
     * Alpha 0x40 is 64 of 255, about a quarter opaque, so grid lines tint whatever lies under them
     * instead of hiding it.
     */
    static final int gridLine = 0x40000000;
    static final int mapBackground = 0xFFE8E4D8;

    // Backgrounds
    static final int whiteBackground = 0xFFFFFFFF;
    static final int blackBackground = 0xFF000000;
    static final int backgroundColor = whiteBackground;
    static final int defaultBackgroundColor = whiteBackground;
    static final int blackBackgroundColor = blackBackground;
    static final int lightBackground = whiteBackground;
    static final int darkBackground = blackBackground;
    static final int lightSurface = whiteBackground;
    static final int darkSurface = 0xFF1C1C1E;
    static final int lightForeground = textPrimary;
    static final int darkForeground = 0xFFFFFFFF;
    static final int tableBackgroundColor = backgroundGray;
    static final int panelBackgroundColor = backgroundGray;
    static final int panelBackground = 0xFF2C2C2E;
    static final int emptyCell = backgroundGray;
    static final int cellBackground = whiteBackground;
    static final int headerBackground = backgroundGray;
    /**
     * Alpha 0xCC is 204 of 255, about 80 percent opaque black, so content behind an overlay stays
     * faintly visible.
     */
    static final int overlayBackground = 0xCC000000;
    static final int separatorColor = 0xFFC8C7CC;
    static final int selectedRow = 0xFFD1E3FA;
    static final int normalRow = whiteBackground;

    // Plan cards on light and dark
    static final int BACKGROUND_LIGHT = whiteBackground;
    /**
     * Each dark value pairs with its light counterpart; the text tones for dark are lighter grays
     * or white, so they keep contrast on black.
     */
    static final int BACKGROUND_DARK = blackBackground;
    static final int TITLE_LIGHT = textPrimary;
    static final int TITLE_DARK = 0xFFFFFFFF;
    static final int SUBTITLE_LIGHT = secondaryText;
    static final int SUBTITLE_DARK = 0xFFAEAEB2;
    static final int TEXT_LIGHT = textPrimary;
    static final int TEXT_DARK = 0xFFFFFFFF;
    static final int MUTED_LIGHT = 0xFF8E8E93;
    static final int MUTED_DARK = 0xFF98989D;

    // Stopwatch statistics on light and dark
    static final int labelOnLight = secondaryText;
    static final int labelOnDark = 0xFFAEAEB2;
    static final int titleOnLight = textPrimary;
    static final int titleOnDark = 0xFFFFFFFF;
    static final int valueOnLight = textPrimary;
    static final int valueOnDark = 0xFFFFFFFF;
    static final int totalOnLight = blue;
    static final int totalOnDark = 0xFF64B5F6;
    static final int swatchOnWhite = whiteBackground;
    static final int swatchOnBlack = blackBackground;
    static final int lightBackgroundIconColor = secondaryText;
    static final int darkBackgroundIconColor = 0xFFAEAEB2;
    static final int paneDividerLight = separatorColor;
    static final int paneDividerDark = 0xFF3A3A3C;
    /**
     * Alpha is zero, so this equals transparent.
     */
    static final int paneTitleBackground = 0x00000000;
    static final int paneTitleTextLight = secondaryText;
    static final int paneTitleTextDark = 0xFFAEAEB2;
    static final int paneTitleDividerLight = separatorColor;
    static final int paneTitleDividerDark = 0xFF3A3A3C;

    // Page dots
    static final int dotColor = 0xFFC7C7CC;
    static final int selectedDotColor = 0xFF6D6D72;
    static final int highlightedDotColor = 0xFF8E8E93;
    static final int highlightedSelectedDotColor = textPrimary;

    /** An opaque color from components 0 to 1. */
    static int rgba(double red, double green, double blue, double alpha) {
        // Each component is scaled by 255 and rounded, e.g. 0.5 gives 127.5, which rounds to 128,
        // and alpha 1.0 gives 255; each component should lie from 0 to 1 so its result fits a
        // byte.
        return Color.argb((int) Math.round(alpha * 255.0), (int) Math.round(red * 255.0), (int) Math.round(green * 255.0), (int) Math.round(blue * 255.0));
    }

    static int color(float red, float green, float blue, double alpha) {
        // The float components widen to double and take the same path through rgba.
        return rgba(red, green, blue, alpha);
    }

    /** The color of an app variant, darker on a dark background. */
    static int getColor(ActivityType type, boolean dark) {
        // Walk is green, Cycle blue, Run5K orange, and every other ActivityType falls to red.
        int color;
        switch (type) {
            case Walk:
                color = green;
                break;
            case Cycle:
                color = blue;
                break;
            case Run5K:
                color = orange;
                break;
            default:
                color = red;
                break;
        }
        return dark ? darken(color) : color;
    }

    private static int darken(int color) {
        // Each channel is multiplied by 3 before dividing by 4, which truncates less, e.g. blue
        // 0x1E88E5 gives 30*3/4=22, 136*3/4=102 and 229*3/4=171; Color.rgb makes the result
        // opaque.
        return Color.rgb(Color.red(color) * 3 / 4, Color.green(color) * 3 / 4, Color.blue(color) * 3 / 4);
    }

    /** The main color of a color scheme, from its name; None is transparent. */
    static int colorOf(ColorScheme scheme) {
        // The checks run in this order, so a name holding two color words gets the first one
        // listed here, e.g. one with both Red and Blue gives red.
        String name = scheme.name();
        if (name.contains("Red")) return red;
        if (name.contains("Orange")) return orange;
        if (name.contains("Yellow")) return yellow;
        if (name.contains("Green")) return green;
        if (name.contains("Blue")) return blue;
        if (name.contains("Purple")) return violet;
        if (name.contains("Pink")) return pink;
        if (name.contains("Gray")) return gray;
        // The AppWhite and AppBlack prefixes are tested only after the color words, and any name
        // that matches nothing gives transparent.
        if (name.startsWith("AppWhite")) return whiteBackground;
        if (name.startsWith("AppBlack")) return blackBackground;
        return transparent;
    }
}
