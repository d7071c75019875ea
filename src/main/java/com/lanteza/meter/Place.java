/*
 * Describes one map marker: a name, a position range and display flags. Names equal to
 * icon_competitor get their pin from the Competitor found by index, while other places are drawn
 * from a PNG named after the full name; getKey joins the full name with both range coordinates to
 * identify a marker.
 */
package com.lanteza.meter;

import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.BitmapDescriptor;

/** A data object for a marker representing a place on a map.
 */
final class Place {

    private final String name;
    private final FloatPoint range;
    private boolean fixed;
    private final boolean visible;

    private boolean selected;
    /**
     * Starts at -1, meaning no index; getFullName appends it only when it is 0 or more.
     */
    private int index; // Used to look up the competitor.
    private int rank;
    private int level;

    Place(final String name, final FloatPoint range, boolean fixed, boolean visible) {

        this.name = name;
        this.index = -1;
        this.range = range;
        this.fixed = fixed;
        this.visible = visible;

        this.rank = -1;
        this.level = -1;
    }

    boolean isSelected() {

        return(selected);
    }

    /*
    Returns the competitor's pin descriptor for competitor icons.
     */
    BitmapDescriptor getIconAsset() {

        BitmapDescriptor descriptor = null;

        if (name.equals("icon_competitor")) {

            final Competitor competitor = Competitor.findById(index);
            if (competitor != null) {

                descriptor = competitor.getPinDescriptor();
            }
        }

        return descriptor;
    }

    Drawable getDrawable() {

        Drawable result = null;

        if (name.equals("icon_competitor")) {

            final Competitor competitor = Competitor.findById(index);
            if (competitor != null) {

                result = competitor.getPinDrawable();
            }
        }

        return result;
    }

    String getIconFileName() {

        // Competitor icons come from getIconAsset or getDrawable instead, so no file name is given
        // for them.
        return(name.equals("icon_competitor") ? null : AppUtils.format("%s.png", getFullName()));
    }

    boolean isVisible() {

        return(visible);
    }

    String getFullName() {
        // Example: name flag with index 3 gives flag3; with index -1 it gives flag.
        return (index >= 0) ? AppUtils.format("%s%d", name, index) : name;
    }

    String getName() {

        return(name);
    }

    FloatPoint getRange() {

        return(range);
    }

    void setSelected(boolean selected) {

        this.selected = selected;
    }

    void setRank(final int value) {

        this.rank = value;
    }

    void setIndex(final int value) {

        this.index = value;
    }

    void setLevel(final int level) {

        this.level = level;
    }

    /*
    The place key includes the index so that places that differ only by
    athlete-index are uniquely identified
     */
    String getKey()
    {
        String temp = getFullName();

        if (AppUtils.isEmpty(temp)) {

            temp = "";
        }

        // Two places with the same full name but different coordinates get different keys, and an
        // empty full name leaves only the coordinates.
        return AppUtils.format("%s%f%f", temp, range.xValue, range.yValue);
    }

    boolean isFixed() {

        return(fixed);
    }

    /**
     * Pinning sets the same flag isFixed reports, so fixed can change after construction while
     * visible cannot.
     */
    void setPinned(boolean pinned) {

        this.fixed = pinned;
    }
}
