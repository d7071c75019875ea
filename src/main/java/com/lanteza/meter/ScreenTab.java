/*
 * Screen tabs with stable integer codes; fromCode looks a code up in a table filled once when the
 * enum loads.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum ScreenTab
{
    Stats(0),
    Map(1),
    Graph(2),
    Splits(3),
    Intervals(4),
    Zones(5),
    Workout(6),
    Progress(7),
    Music(8),
    Weather(9),
    Gauge(10),
    Test(11),
    None(-1);

    private final int code;

    private static final SparseArray BY_CODE = new SparseArray<ScreenTab>();

    static
    {
        for (ScreenTab value : EnumSet.allOf(ScreenTab.class))
            if (BY_CODE.get(value.getCode()) == null)
                BY_CODE.put(value.getCode(), value);
    }

    ScreenTab(int code)
    {
        this.code = code;
    }

    static ScreenTab fromCode(int code)
    {
        // Unknown codes give null, while -1 maps to None; if two constants shared a code, the
        // first one declared would win.
        return (ScreenTab)BY_CODE.get(code);
    }

    int getCode()
    {
        return code;
    }
}
