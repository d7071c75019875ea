/*
 * Tests WindowedAverage, which averages samples within a time window but always keeps at least
 * two, and ExponentialSmoother, which starts from its first sample.
 */
package movingaverage;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MovingAverageTest {

    @Test
    public void windowKeepsTwoSamplesAtLeastAndSmootherSeedsWithFirst() {
        WindowedAverage window = new WindowedAverage(1000);
        // An empty window returns the fallback it was given.
        assertEquals(7, window.average(7), 0);
        // 0 leaves the window; 500 is as old but stays, as only two remain
        window.addSample(0, 10).addSample(500, 20).addSample(1600, 30);
        // The samples at 500 and 1600 remain: (20 + 30) / 2 = 25, spanning 1600 - 500 = 1100.
        assertEquals(25, window.average(0), 1e-9);
        assertEquals(1100, window.timeSpan());
        window.addSample(1700, 40);
        // The samples at 1600 and 1700 now suffice, so 500 drops: (30 + 40) / 2 = 35.
        assertEquals(35, window.average(0), 1e-9);
        assertEquals(100, window.timeSpan());
        window.reset();
        assertEquals(0, window.timeSpan());
        assertEquals(1, window.average(1), 0);

        ExponentialSmoother smoother = new ExponentialSmoother(0.75);
        assertEquals(8, smoother.update(8), 1e-9);
        // 0.75 weights the new sample: 0.75 * 4 + 0.25 * 8 = 5.
        assertEquals(5, smoother.update(4), 1e-9);
        assertEquals(5, smoother.getSmoothed(), 1e-9);
    }
}
