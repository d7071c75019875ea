package device;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "device")
public class MotionDetectorTest {

    /** Cutoff 10 m; fine threshold 1 m/s, coarse 3 m/s. */
    private final MotionDetector detector = new MotionDetector(10, 1, 3);

    /** Feeds fast samples of one bearing; true when the last one reports moving. */
    private boolean feed(int count, double bearing) {
        boolean moving = false;
        for (int i = 0; i < count; i++) moving = detector.update(2, bearing, 5);
        return moving;
    }

    @Test
    public void startNeedsSixSteadyFixesAndStopWaitsTwoMinutes() {
        // 2 m/s is not moving on a coarse fix
        assertFalse(detector.update(2, 0, 20));
        assertFalse(feed(5, 350));
        // turning back more than 90 degrees starts over
        assertFalse(detector.update(2, 200, 5));
        assertFalse(feed(4, 210));
        assertTrue(feed(1, 215));

        // slow: stopping, and a fast fix in the grace period moves again at once
        assertFalse(detector.update(0.5, 0, 5));
        assertTrue(detector.update(2, 0, 5));

        assertFalse(detector.update(0.5, 0, 5));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(121));
        assertFalse(detector.update(0.5, 0, 5));
        // stopped after the timeout: a fast fix only starts over
        assertFalse(detector.update(2, 0, 5));
    }
}
