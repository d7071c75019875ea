/*
 * Checks CruxFitValid's converters, which turn a raw FIT value into null when it equals that
 * type's invalid marker and otherwise box it. Some overloads also divide by a scale and subtract
 * an offset. The z variants treat 0 as invalid, and timestamps are shifted from the FIT epoch to
 * Unix milliseconds.
 */
package com.ralrevio.crux.fit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CruxFitValidTest {

    @Test
    public void invalidMarkersReadAsNullAndValuesAreScaled() {
        assertNull(CruxFitValid.uint8(0xFF));
        assertEquals(Short.valueOf((short) 180), CruxFitValid.uint8(180));
        assertNull(CruxFitValid.uint8z(0));
        assertNull(CruxFitValid.sint8(0x7F));
        assertEquals(Byte.valueOf((byte) -5), CruxFitValid.sint8(-5));
        assertNull(CruxFitValid.uint16(0xFFFF));
        assertNull(CruxFitValid.sint32(0x7FFFFFFF));
        assertNull(CruxFitValid.uint32(0xFFFFFFFFL));
        // 0x80000000 stays positive because uint32 takes a long and returns a Long.
        assertEquals(Long.valueOf(0x80000000L), CruxFitValid.uint32(0x80000000L));
        assertNull(CruxFitValid.uint32z(0));

        // Altitude: raw / 5 - 500; grade: raw / 100; battery: raw / 2; distance: raw / 100.
        assertEquals(100.0f, CruxFitValid.uint16(3000, 5.0, 500.0), 1e-6f);
        assertNull(CruxFitValid.uint16(0xFFFF, 5.0, 500.0));
        assertEquals(-2.5f, CruxFitValid.sint16(-250, 100.0f), 1e-6f);
        assertNull(CruxFitValid.sint16(0x7FFF, 100.0f));
        assertEquals(75.0f, CruxFitValid.uint8(150, 2.0f), 1e-6f);
        // 12345 / 100 = 123.45, compared with a looser tolerance because a float does not hold it
        // exactly.
        assertEquals(123.45f, CruxFitValid.uint32(12345L, 100.0f), 1e-4f);
    }

    @Test
    public void fitTimestampsBecomeUnixMilliseconds() {
        // The FIT epoch is 1989-12-31T00:00:00Z, 631065600 s after the Unix epoch.
        assertEquals(Long.valueOf(631065600000L), CruxFitValid.validTimestampToTimeMs(0));
        assertEquals(Long.valueOf((1000000000L + 631065600L) * 1000L), CruxFitValid.validTimestampToTimeMs(1000000000L));
        // The all-ones uint32 marker gives null rather than a time.
        assertNull(CruxFitValid.validTimestampToTimeMs(0xFFFFFFFFL));
    }
}
