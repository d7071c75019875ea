/*
 * Lists meter types with fixed integer ids and maps ids back to constants through a SparseArray
 * filled once when the class loads.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum MeterType
{
    None (0),
    HeartRate (1),
    CycleCadence (2),
    Speed (3),
    Pace (4),
    Power (5),
    StepCadence (6);


    private final int id;

    private static final SparseArray typesById = new SparseArray();

    static
    {
        for (MeterType type : EnumSet.allOf(MeterType.class))
        {
            // If two constants ever shared an id, the first in declaration order would be kept;
            // the current ids are all distinct.
            if (typesById.get(type.getId()) == null)
            {
                typesById.put(type.getId(), type);
            }
        }
    }


    static MeterType defaultType()
    {
        return MeterType.HeartRate;
    }

    static MeterType stepType()
    {
        return MeterType.StepCadence;
    }

    static MeterType fromId(int id)
    {
        // An unknown id returns null.
        return (MeterType)typesById.get(id);
    }

    MeterType(int id)
    {
        this.id = id;
    }

    int getId()
    {
        return id;
    }

}
