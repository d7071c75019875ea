package com.lanteza.meter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Durations in seconds as the clock text that lap lists, run details and axes show. */
@RunWith(RobolectricTestRunner.class)
public class TimeFormatTest {

    /** The job: a lap's time as its row shows it, with hours from the first hour on. */
    @Test
    public void durationsReadAsClockText() {
        assertEquals("0:00", TimeFormat.format(0.0, false));
        assertEquals("5:30", TimeFormat.format(330.2, false));
        assertEquals("1:02:05", TimeFormat.format(3725.4, false));
        assertEquals("0:05:30", TimeFormat.format(330.0, true));
    }

    /** Whole seconds round, a minute carries over, and a time before the start keeps its sign. */
    @Test
    public void roundingCarriesAndSigns() {
        assertEquals("1:00", TimeFormat.format(59.6, false));
        assertEquals("1:00:00", TimeFormat.format(3599.5, false));
        assertEquals("-0:05", TimeFormat.format(-5.0, false));
        assertEquals("0:00", TimeFormat.format(-0.4, false));
        assertEquals("--", TimeFormat.formatTime(null, false));
        assertEquals("1:02:05", AppUtils.formatMinutesSeconds(3725.4));
        assertEquals("0:00:00", AppUtils.formatDurationHms(-3.0));
    }

    @Test
    public void typedDurationsAreRead() {
        assertEquals(3725.0, TimeFormat.parse("1:02:05"), 0.0);
        assertEquals(330.5, TimeFormat.parse(" 5:30.5 "), 0.0);
        assertEquals(45.0, TimeFormat.parse("45"), 0.0);
        assertEquals(0.0, TimeFormat.parse("5:x"), 0.0);
        assertEquals(0.0, TimeFormat.parse(null), 0.0);
    }
}
