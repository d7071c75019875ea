package com.lanteza.meter;

/**
 * Colors of table cells, chart axes and buttons, on light and on dark backgrounds.
 */
final class ColorRes {
    private ColorRes() {
    }

    static final int accent = ThemeColors.accent;
    static final int accessoryTint = ThemeColors.selectedColor;
    static final int buttonText = ThemeColors.accent;

    static final int cellBackground = ThemeColors.cellBackground;
    static final int cellBackgroundBlack = ThemeColors.blackBackground;
    static final int defaultBackgroundColor = ThemeColors.defaultBackgroundColor;
    static final int blackBackgroundColor = ThemeColors.blackBackgroundColor;

    static final int primaryText = ThemeColors.textPrimary;
    static final int secondaryText = ThemeColors.secondaryText;
    static final int primaryTextOnDark = ThemeColors.darkForeground;
    static final int secondaryTextOnDark = ThemeColors.labelOnDark;
    static final int totalCountText = ThemeColors.textPrimary;

    // Chart axes: the selected colors are those on a dark background
    static final int axisBackground = ThemeColors.panelBackgroundColor;
    static final int axisBackgroundSelected = ThemeColors.darkSurface;
    static final int axisMarker = ThemeColors.separatorColor;
    static final int axisMarkerSelected = ThemeColors.paneDividerDark;
}
