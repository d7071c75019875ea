package com.ralrevio.crux.fit;

import com.garmin.fit.DateTime;
import com.garmin.fit.Fit;

/**
 * Turns raw FIT field values into nullable values: a field holding its base type's invalid value
 * reads as null. Scaled fields give raw / scale - offset, as the FIT profile defines them.
 */
public final class CruxFitValid {

    private CruxFitValid() {
    }

    public static Short uint8(int raw) {
        return raw == Fit.UINT8_INVALID ? null : (short) raw;
    }

    public static Float uint8(int raw, float scale) {
        return raw == Fit.UINT8_INVALID ? null : raw / scale;
    }

    /**
     * uint8z marks an invalid value with 0.
     */
    public static Short uint8z(int raw) {
        return raw == Fit.UINT8Z_INVALID ? null : (short) raw;
    }

    public static Byte sint8(int raw) {
        return raw == Fit.SINT8_INVALID ? null : (byte) raw;
    }

    public static Integer uint16(int raw) {
        return raw == Fit.UINT16_INVALID ? null : raw;
    }

    public static Float uint16(int raw, double scale, double offset) {
        return raw == Fit.UINT16_INVALID ? null : (float) (raw / scale - offset);
    }

    public static Float sint16(int raw, float scale) {
        return raw == Fit.SINT16_INVALID ? null : raw / scale;
    }

    public static Integer sint32(int raw) {
        return raw == Fit.SINT32_INVALID ? null : raw;
    }

    public static Long uint32(long raw) {
        return raw == Fit.UINT32_INVALID ? null : raw;
    }

    public static Float uint32(long raw, float scale) {
        return raw == Fit.UINT32_INVALID ? null : raw / scale;
    }

    /**
     * uint32z marks an invalid value with 0.
     */
    public static Long uint32z(long raw) {
        return raw == Fit.UINT32Z_INVALID ? null : raw;
    }

    /**
     * @return the FIT timestamp (seconds since the FIT epoch) as Unix milliseconds, or null when it
     * is invalid
     */
    public static Long validTimestampToTimeMs(long fitTimestamp) {
        return fitTimestamp == Fit.UINT32_INVALID ? null : new DateTime(fitTimestamp).getDate().getTime();
    }
}
