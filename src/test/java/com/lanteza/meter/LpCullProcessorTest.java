package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GPS fixes that a run could not have reached are culled before they are stored. */
@RunWith(RobolectricTestRunner.class)
public class LpCullProcessorTest {

    private static final double METERS_PER_DEGREE = 111195.08;
    private UserActivity run;

    @Before
    public void loadActivityTypes() {
        SQLStatement.initializeStatics();
        ActivityTypeInfo.init();
        run = new UserActivity(ActivityKind.Run);
    }

    @After
    public void close() {
        ActivityTypeInfo.clear();
        SQLStatement.releaseStatics();
    }

    private static CoordinateConverter fix(double metersNorth, double altitude, double seconds, float accuracy) {
        return new CoordinateConverter(51.5 + metersNorth / METERS_PER_DEGREE, -0.1, 3f, (float) altitude, accuracy,
                new Timestamp(1000.0 + seconds), 0f, 0f);
    }

    private boolean horizontal(CoordinateConverter last, CoordinateConverter next) {
        return LpCullProcessor.isHorizontalOutlier(last, next, run, false, OutlierMode.Outliers);
    }

    private boolean vertical(CoordinateConverter last, CoordinateConverter next) {
        return LpCullProcessor.isVerticalOutlier(last, next, run, false, OutlierMode.Outliers);
    }

    /** The job: a fix 100 m on after ten seconds is a jump for a run; after thirty it is not. */
    @Test
    public void jumpsAreOutliersAndRunningIsNot() {
        assertEquals(1000.0 / 360.0, run.getMaxSpeed(), 1e-9);
        CoordinateConverter start = fix(0.0, 10.0, 0.0, 5f);
        assertEquals(100.0, start.distanceTo(fix(100.0, 10.0, 10.0, 5f)), 0.01);
        assertTrue(horizontal(start, fix(100.0, 10.0, 10.0, 5f)));
        assertFalse(horizontal(start, fix(100.0, 10.0, 30.0, 5f)));
        // Moves up to 40 m never count, however fast; nor does anything without a run.
        assertFalse(horizontal(start, fix(39.0, 10.0, 1.0, 5f)));
        assertFalse(LpCullProcessor.isHorizontalOutlier(start, fix(100.0, 10.0, 10.0, 5f), null, false, OutlierMode.Outliers));
    }

    /** Climbs are held to a tenth of the top speed, descents to a quarter; poor accuracy counts too. */
    @Test
    public void altitudeChangesAreWeighedByDirectionAndAccuracy() {
        CoordinateConverter start = fix(0.0, 100.0, 0.0, 5f);
        assertTrue(vertical(start, fix(0.0, 120.0, 30.0, 5f)));
        assertFalse(vertical(start, fix(0.0, 80.0, 30.0, 5f)));
        assertFalse(vertical(start, fix(0.0, 105.0, 1.0, 5f)));
        assertTrue(vertical(start, fix(0.0, 80.0, 30.0, 300f)));
    }
}
