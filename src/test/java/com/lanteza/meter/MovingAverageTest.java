package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Rate meters: the amount over the interval of the latest samples that cover the window. */
public class MovingAverageTest {

    /** The job: the speed of the last stretch, as the speed meters of a run read it. */
    @Test
    public void speedOverTheLatestSecondsOfARun() {
        MovingAverage meter = new MovingAverage(3.0, 0.0, 2, "speed");
        assertNull(meter.getAverage());
        meter.add(1.0, 5.0);
        meter.add(1.0, 5.0);
        meter.add(1.0, 5.0);
        assertEquals(5.0, meter.getAverage(), 1e-12);
        // The oldest second leaves once the others still cover three seconds.
        meter.add(1.0, 8.0);
        assertEquals(6.0, meter.getAverage(), 1e-12);
    }

    /** A window in time and distance keeps samples until both are covered without them. */
    @Test
    public void bothWindowsMustStayCovered() {
        MovingAverage meter = new MovingAverage(2.0, 20.0, 2, "speed");
        meter.add(1.0, 10.0);
        meter.add(1.0, 10.0);
        meter.add(1.0, 10.0);
        assertEquals(10.0, meter.getAverage(), 1e-12);
        meter.add(1.0, 1.0);
        assertEquals(21.0 / 3.0, meter.getAverage(), 1e-12);
        // A single sample stays whatever its size.
        MovingAverage one = new MovingAverage(1.0, 0.0, 2, "one");
        one.add(10.0, 30.0);
        one.add(10.0, 60.0);
        assertEquals(6.0, one.getAverage(), 1e-12);
    }
}
