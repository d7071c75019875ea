package app.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.bike.BikeModel;

/**
 * The wrapping counters and event times that sensors send, which speed, cadence and calibration
 * are worked out from, and the flags that gate SDK features.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CounterTest {

    @Test
    public void revolutionCounterCountsAcrossItsRollover() {
        CodedValueAccumulator revs = new CodedValueAccumulator(250, 1000, 0xFF);
        assertTrue(revs.update(4, 2000));
        assertEquals(10, revs.getLastDelta());
        assertFalse(revs.update(4, 3000));
        assertEquals(2000, revs.getLastChangeValue());
        assertEquals(10, revs.getAccumulated());
        try {
            new CodedValueAccumulator(0, 0, 1000);
            throw new AssertionError("a rollover that is no whole number of bytes");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void eventTimeAddsOnlyWhileTheSensorKeepsSending() {
        CodedTimeAccumulator time = new CodedTimeAccumulator(5000, 1024, "crank");
        assertFalse(time.add(65000, 10000));
        assertTrue(time.add(1000 - 536, 11000)); // 1000 ticks on, across the 16-bit wrap
        assertEquals(977, time.getTotalMs());
        assertFalse(time.add(464, 12000));
        assertFalse(time.add(2000, 30000)); // after a gap the pause is not counted
        assertTrue(time.add(3024, 31000));
        assertEquals(1977, time.getTotalMs());
    }

    @Test
    public void firmwareChecksAreOnForTheMakersOwnProductsOnly() {
        assertTrue(FeatureFlags.isFirmwareCheckEnabled(BikeModel.WAHOO_KICKR));
        assertTrue(FeatureFlags.isFirmwareCheckEnabled(BikeModel.MAGELLAN_ECHO));
        assertFalse(FeatureFlags.isFirmwareCheckEnabled(BikeModel.STAGES_POWER));
    }
}
