/*
 * Lists the kinds of zone set with stable integer ids and maps ids back to constants through a
 * SparseArray filled in a static block; fromId returns null for an unknown id.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.EnumSet;

enum ZoneSetType
{
    None(0),

    HeartRate(1),

    CycleSpeed(2),

    RunPace(3),

    CycleCadence(4),

    StepCadence(5),

    Power(6),

    WalkPace(7),

    RunSpeed(8),

    WalkSpeed(9),

    Speed(10),;

    private final int id;

    private ZoneSetType(int anId)
    {
        this.id = anId;
    }

    int getId()
    {
        return this.id;
    }

    private static final SparseArray typesById = new SparseArray();

    static
    {
		/* Keep the first constant registered for each id. */

        for (ZoneSetType aType : EnumSet.allOf(ZoneSetType.class))
        {
            if (typesById.get(aType.getId()) == null) typesById.put(aType.getId(), aType);
        }
    }

    static ZoneSetType fromId(int anId)
    {
        return (ZoneSetType) typesById.get(anId);
    }

    static boolean isSensor(ZoneSetType aType)
    {
        // Every type with an id above None's 0 counts, so only None is excluded.
        return aType.getId() > None.getId();
    }

    /**
     * The choices of a zone set's type run from the default to the last constant.
     */
    static ZoneSetType getDefault()
    {
        return None;
    }

    static ZoneSetType getLast()
    {
        // Relies on declaration order; this is Speed, id 10, as long as it is declared last.
        return values()[values().length - 1];
    }

    static ZoneSetType getSpeedType()
    {
        return Speed;
    }

    static ZoneSetType getHeartRateType()
    {
        return HeartRate;
    }
}
