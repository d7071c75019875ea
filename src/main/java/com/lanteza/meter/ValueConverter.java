/*
 * Helpers that pack doubles into fixed-point integers and back, clamping out-of-range values to
 * the target type's limits, plus pass-through compression.
 */
package com.lanteza.meter;

abstract class ValueConverter {
    final int runId;
    int count;

    ValueConverter(int code)
    {
        this.runId = code;
    }

    byte[] compress(byte[] value)
    {
        return AppUtils.compress(value);
    }

    double toDegrees(int value)
    {
        // Maps the int range onto ±180 degrees; toAngleInt is its inverse, so 90.0 becomes
        // round(0.5 × 2147483647) = 1073741824.
        return (value * 180.0) / Integer.MAX_VALUE;
    }

    double fromTenths(int value)
    {
        return value / 10.0;
    }

    double fromHundredths(short value)
    {
        return value / 100.0;
    }

    double fromThousandths(int value)
    {
        return value / 1000.0;
    }

    byte[] decompress(byte[] value)
    {
        return AppUtils.decompress(value);
    }

    int toAngleInt(double value)
    {
        if (value > 180)
            return Integer.MAX_VALUE;
        else if (value < -180)
            return -Integer.MAX_VALUE;

        return (int)Math.round((value / 180.0) * Integer.MAX_VALUE);
    }

    int toTenthsInt(double value)
    {
        // Values beyond the representable range clamp to the limit instead of overflowing: 12.34
        // becomes 123, and 1e10 becomes Integer.MAX_VALUE.
        if (value > Integer.MAX_VALUE / 10.0)
            return Integer.MAX_VALUE;
        else if (value < Integer.MIN_VALUE / 10.0)
            return Integer.MIN_VALUE;

        return (int)Math.round(value * 10.0);
    }

    short toHundredthsShort(double value)
    {
        // A short holds only ±327.67 in hundredths, so 400.0 clamps to 32767 while -1.25 becomes
        // -125.
        if (value > Short.MAX_VALUE / 100.0)
            return Short.MAX_VALUE;
        else if (value < Short.MIN_VALUE / 100.0)
            return Short.MIN_VALUE;

        return (short)(int)Math.round(value * 100.0);
    }

    int toThousandthsInt(double value)
    {
        if (value > Integer.MAX_VALUE / 1000.0)
            return Integer.MAX_VALUE;
        else if (value < Integer.MIN_VALUE / 1000.0)
            return Integer.MIN_VALUE;

        return (int)Math.round(value * 1000.0);
    }
}
