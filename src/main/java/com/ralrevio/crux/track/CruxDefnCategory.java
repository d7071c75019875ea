package com.ralrevio.crux.track;

/**
 * Groups of display fields, so that all the fields of one kind can be found or removed together.
 */
public enum CruxDefnCategory {

    BATTERY,
    CADENCE,
    CALORIES,
    DISTANCE,
    DURATION,
    ELEVATION,
    HEARTRATE,
    LAP,
    PLAN,
    POWER,
    ROUTE,
    SEGMENT,
    SPEED,
    TEMPERATURE,
    TIME;

    public static CruxDefnCategory fromDefn(CruxDefnType defn) {
        return defn.getCategory();
    }

    public boolean contains(CruxDefnType defn) {
        return defn.getCategory() == this;
    }
}
