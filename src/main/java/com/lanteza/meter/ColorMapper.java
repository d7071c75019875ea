/*
 * Defines the fixed order of zone colors offered for selection and maps any ZoneColor to its
 * ThemeColors value.
 */
package com.lanteza.meter;

abstract class ColorMapper
{
    /**
     * Seven choosable colors; BackgroundGray and Transparent have mappings below but are not
     * offered here.
     */
    private static final ZoneColor[] colors =
    {
        ZoneColor.Red,
        ZoneColor.Orange,
        ZoneColor.Yellow,
        ZoneColor.Green,
        ZoneColor.Blue,
        ZoneColor.Violet,
        ZoneColor.Gray
    };

    /**
     * Returns the shared array itself, so callers must treat it as read-only.
     */
    static ZoneColor[] getColors()
    {
        return colors;
    }

    /**
     * A ZoneColor with no case here returns 0.
     */
    static int getColorResource(ZoneColor c, boolean lightTheme, DeviceKind deviceKind)
    {
        int result = 0;

        switch(c)
        {
            case Red:
            {
                result = ThemeColors.red;
                break;
            }

            case Orange:
            {
                result = ThemeColors.orange;
                break;
            }

            case Yellow:
            {
                result = ThemeColors.yellow;
                break;
            }

            case Green:
            {
                result = ThemeColors.green;
                break;
            }

            case Blue:
            {
                result = ThemeColors.blue;
                break;
            }

            case Violet:
            {
                result = ThemeColors.violet;
                break;
            }

            case Gray:
            {
                result = ThemeColors.gray;
                break;
            }

            case BackgroundGray:
            {
                result = ThemeColors.backgroundGray;
                break;
            }

            case Transparent:
            {
                result = ThemeColors.transparent;
                break;
            }
        }

        return result;
    }
}
