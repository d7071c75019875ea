package com.lanteza.meter;

/**
 * Colors of the comment rows: the avatar behind a picture or in its place, the header dot and the
 * text.
 */
final class AppColors {
    private AppColors() {
    }

    static final int placeholderColor = ThemeColors.placeholder;
    static final int imageBackgroundColor = ThemeColors.transparent;
    static final int dotColor = ThemeColors.dotColor;

    static int getTextColor(boolean dark, boolean secondary) {
        if (dark) {
            return secondary ? ThemeColors.labelOnDark : ThemeColors.darkForeground;
        }
        return secondary ? ThemeColors.secondaryText : ThemeColors.textPrimary;
    }
}
