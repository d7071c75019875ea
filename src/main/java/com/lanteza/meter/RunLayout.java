/*
 * Maps stored layout ids to named run layouts; a static table filled when the class loads lets
 * fromId turn an int back into a constant.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum RunLayout {
    None(0),
    Blank(1),
    Test(2),
    MainStats(3),
    MainStatsAndMap(4),
    ElevationStatsAndGraph(5),
    SpeedPaceStatsAndGraph(6),
    HeartRateStatsAndGraph(7),
    CycleCadenceStatsAndGraph(8),
    Map(9),
    SpeedPaceGraphAndElevationGraph(10),
    SpeedPaceGraph(11),
    HeartRateGraph(12),
    CycleCadenceGraph(13),
    Splits(14),
    Intervals(15),
    HeartRateZones(16),
    Odometers(17),
    Workout(18),
    Progress(19),
    Music(20),
    LargeAndSmallStats(21),
    PowerStatsAndGraph(22),
    PowerGraph(23),
    PowerStats(24),
    StepCadenceStatsAndGraph(25),
    StepCadenceGraph(26),
    WeatherAndRoute(27),
    MainOverview(28),
    Limit(29);

    /**
     * Numeric id, here equal to the constant's position, from 0 to 29.
     */
    private final int id;

    private static final SparseArray idMap = new SparseArray<>();

    static {
        // If two constants shared an id, the null check would keep the first one in declaration
        // order.
        for (RunLayout layout : EnumSet.allOf(RunLayout.class)) {
            if (idMap.get(layout.getId()) == null) {
                idMap.put(layout.getId(), layout);
            }
        }
    }

    RunLayout(int id) {
        this.id = id;
    }

    /**
     * Returns null for any id that has no constant, such as 30 or -1.
     */
    static RunLayout fromId(int id) {
        return (RunLayout) idMap.get(id);
    }

    static boolean isSelectable(RunLayout layout) {
        // Every constant except None and Limit counts as selectable.
        return layout != None && layout != Limit;
    }

    int getId() {
        return id;
    }
}
