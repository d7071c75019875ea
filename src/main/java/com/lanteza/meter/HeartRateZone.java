package com.lanteza.meter;

/**
 * The names a heart rate zone can carry. None is no name; the named zones have the indexes 1 to 8.
 */
enum HeartRateZone
{
    None(0),
    HeartRateFatBurning(1),
    HeartRateAerobic(2),
    HeartRateAnaerobic(3),
    HeartRateMaximum(4),
    HeartRateHard(5),
    HeartRateModerate(6),
    HeartRateLight(7),
    HeartRateVeryLight(8);

    private final int index;

    HeartRateZone(int index)
    {
        this.index = index;
    }

    int getIndex()
    {
        return index;
    }

    /**
     * Returns null for an index with no zone.
     */
    static HeartRateZone fromIndex(int index)
    {
        for (HeartRateZone zone : values())
        {
            if (zone.index == index)
                return zone;
        }
        return null;
    }

    static HeartRateZone lowest()
    {
        return HeartRateFatBurning;
    }

    static HeartRateZone highest()
    {
        return HeartRateVeryLight;
    }
}
