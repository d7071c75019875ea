/*
 * A map layer that makes the markers and lines drawn for a run. Static factories build icon places
 * and path descriptors, and an instance adds descriptors to itself through addLine. The visible
 * flag drives highlighting, and the official flag is only reported back by isOfficial.
 */
package com.lanteza.meter;

final class PathOverlay extends ItemLayer
{
    private final DistanceUnit unit;

    private final boolean official;
    private final boolean visible;

    /**
     * Both path widths are 2 dp, converted to pixels once when the class loads.
     */
    private static final float OFFICIAL_WIDTH = AppUtils.dpToPx(2.0f);
    private static final float CURRENT_WIDTH = AppUtils.dpToPx(2.0f);

    PathOverlay(boolean visible, DistanceUnit editUnit, boolean useOfficial)
    {
        this.visible = visible;
        this.unit = editUnit;
        this.official = useOfficial;
    }

    /** The graphs show their axis ticks highlighted for the layer made visible. */
    @Override
    boolean isHighlighted()
    {
        return visible;
    }

    static Place competitorIcon(int index, FloatPoint location)
    {
        // Competitor icons are the only ones left unpinned, and they carry the caller's index.
        Place icon = new Place("icon_competitor", location, true, false);

        icon.setIndex(index);

        return icon;
    }

    static Place bestIcon(FloatPoint location)
    {
        Place icon = new Place("icon_best", location, true, false);
        icon.setPinned(true);

        return icon;
    }

    static Place worstIcon(FloatPoint location)
    {
        Place icon = new Place("icon_worst", location, true, false);
        icon.setPinned(true);

        return icon;
    }
    static Place medianIcon(FloatPoint location)
    {
        Place icon = new Place("icon_median", location, true, false);
        icon.setPinned(true);

        return icon;
    }

    static Place currentIcon(FloatPoint location)
    {
        Place icon = new Place("icon_current", location, true, false);

        icon.setPinned(true);

        return icon;
    }

    boolean isOfficial()
    {
        return official;
    }

    static SeriesDescriptor currentPath(SeriesBase series, String unitLabel)
    {
        // The current path uses the current-path theme color with its boolean flag false; the
        // official path below passes true and its own color.
        return new SeriesDescriptor("path_current", series, ThemeColors.currentPathColor, false, CURRENT_WIDTH, unitLabel);
    }

    static SeriesDescriptor officialPath(SeriesBase series, String unitLabel)
    {
        return new SeriesDescriptor("path_official", series, ThemeColors.officialPathColor, true, OFFICIAL_WIDTH, unitLabel);
    }

    void addPath(SeriesDescriptor series)
    {
        addLine(series, true);
    }
}
