/*
 * Lists every graph the app can show, each with a fixed numeric id. Ids 1 to 54 come in threes of
 * the same metric by clock time, run time and distance, and 55 to 58 are by distance only. The
 * static block fills an id lookup table once, which fromId uses. parseList and toCsv convert
 * between a list of types and the comma-separated id text, so a saved list can be read back as a
 * list of types.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;

/**
 * A graph: a metric plotted by clock time, run time or distance. The id is what the settings
 * store, alone or as a comma-separated list.
 */
enum GraphType {
    None(0),
    SpeedByTime(1),
    SpeedByRunTime(2),
    SpeedByDistance(3),
    PaceByTime(4),
    PaceByRunTime(5),
    PaceByDistance(6),
    SpeedPaceByTime(7),
    SpeedPaceByRunTime(8),
    SpeedPaceByDistance(9),
    AltitudeByTime(10),
    AltitudeByRunTime(11),
    AltitudeByDistance(12),
    AscentByTime(13),
    AscentByRunTime(14),
    AscentByDistance(15),
    DescentByTime(16),
    DescentByRunTime(17),
    DescentByDistance(18),
    GradeByTime(19),
    GradeByRunTime(20),
    GradeByDistance(21),
    CaloriesByTime(22),
    CaloriesByRunTime(23),
    CaloriesByDistance(24),
    CaloriesRateByTime(25),
    CaloriesRateByRunTime(26),
    CaloriesRateByDistance(27),
    HeartRateByTime(28),
    HeartRateByRunTime(29),
    HeartRateByDistance(30),
    CycleCadenceByTime(31),
    CycleCadenceByRunTime(32),
    CycleCadenceByDistance(33),
    StepCountByTime(34),
    StepCountByRunTime(35),
    StepCountByDistance(36),
    StepCadenceByTime(37),
    StepCadenceByRunTime(38),
    StepCadenceByDistance(39),
    PowerByTime(40),
    PowerByRunTime(41),
    PowerByDistance(42),
    PowerBalanceByTime(43),
    PowerBalanceByRunTime(44),
    PowerBalanceByDistance(45),
    TemperatureByTime(46),
    TemperatureByRunTime(47),
    TemperatureByDistance(48),
    WheelSpeedByTime(49),
    WheelSpeedByRunTime(50),
    WheelSpeedByDistance(51),
    AutomaticByTime(52),
    AutomaticByRunTime(53),
    AutomaticByDistance(54),
    AverageSpeedByDistance(55),
    AveragePaceByDistance(56),
    LongSpeedByDistance(57),
    LongPaceByDistance(58);

    /**
     * A raw SparseArray keyed by id, so a lookup returns Object and needs the cast in fromId.
     */
    private static final SparseArray BY_ID = new SparseArray();
    private final int id;

    static {
        // Enum constants are built before this block runs, so the table is complete before any
        // fromId call. Each id here is distinct, so no entry overwrites another.
        for (GraphType t : EnumSet.allOf(GraphType.class)) {
            BY_ID.put(t.getId(), t);
        }
    }

    GraphType(int id) {
        this.id = id;
    }

    int getId() {
        return id;
    }

    /**
     * An unknown id gives None.
     */
    static GraphType fromId(int id) {
        GraphType type = (GraphType) BY_ID.get(id);
        return type != null ? type : None;
    }

    /**
     * Reads a comma-separated id list such as "9,12,27". Blank, unreadable and unknown entries
     * are skipped; a null or empty text gives an empty list.
     */
    static ArrayList parseList(String csv) {
        ArrayList list = new ArrayList();
        if (csv == null) {
            return list;
        }
        // Example: "9, x,0,12" gives SpeedPaceByDistance and AltitudeByDistance. "x" fails to
        // parse and 0 maps to None, so both are dropped. An empty text splits to one empty part
        // that fails to parse, giving an empty list.
        for (String part : csv.split(",")) {
            try {
                GraphType type = fromId(Integer.parseInt(part.trim()));
                if (type != None) {
                    list.add(type);
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return list;
    }

    /**
     * A comma is added only between entries, so an empty list gives an empty text and "9,12" reads
     * back through parseList unchanged.
     */
    static String toCsv(ArrayList types) {
        StringBuilder csv = new StringBuilder();
        Iterator iter = types.iterator();
        while (iter.hasNext()) {
            if (csv.length() > 0) {
                csv.append(',');
            }
            csv.append(((GraphType) iter.next()).getId());
        }
        return csv.toString();
    }
}
