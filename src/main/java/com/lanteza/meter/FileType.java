/*
 * Maps each import/export kind to a fixed integer code and back. A static table filled at class
 * load lets fromCode return the constant for a code, or null for an unknown one.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum FileType {
    None(0),
    File(1),
    URL(2),

    RunURL(3),
    GPXFile(4),
    GPXURL(5),
    KMLFile(6),
    KMLURL(7),
    CSVFile(8),
    CSVURL(9),
    TCXFile(10),
    TCXURL(11),
    FITFile(12),
    FITURL(13),
    SplitsCSVFile(14),
    SplitsCSVURL(15),
    IntervalsCSVFile(16),
    IntervalsCSVURL(17),
    ZonesCSVFile(18),
    ZonesCSVURL(19),
    LocationsCSVFile(20),
    LocationsCSVURL(21),
    LocationsGPXFile(22),
    LocationsGPXURL(23),
    MotionFile(24),
    MotionURL(25);

    private final int code;

    private static final SparseArray codesById = new SparseArray();

    static
    {
        for (FileType s : EnumSet.allOf(FileType.class))
        {
            // Constants are visited in declaration order, so if two ever shared a code, the first
            // declared would keep it.
            if (codesById.get(s.getCode()) == null)
                codesById.put(s.getCode(), s);
        }
    }

    FileType(int code)
    {
        this.code = code;
    }

    static FileType fromCode(int code)
    {
        return (FileType) codesById.get(code);
    }

    int getCode()
    {
        return code;
    }
}
