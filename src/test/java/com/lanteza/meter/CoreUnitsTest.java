/*
 * Tests AppUtils conversions between stored values (meters, meters per second, seconds per meter)
 * and the text and typed input of the user's unit. Several calls read the static
 * AppUtils.distanceUnit, which some tests set to miles. restoreUnits puts kilometers back after
 * each test, so the order in which tests run does not matter.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Units: meters, meters per second and seconds per meter inside, the user's units outside. */
@RunWith(RobolectricTestRunner.class)
public class CoreUnitsTest {

    @After
    public void restoreUnits() {
        AppUtils.distanceUnit = DistanceUnit.Kilometers;
    }

    /** The job: an activity type's speed limit, as its settings row shows it. */
    @Test
    public void activityTypeLimitsReadInTheUsersUnits() {
        // 6:00 /km is 1000 / 360 ≈ 2.78 m/s, and 40 km/h is 11.1 m/s, or 24.9 mph.
        double runLimit = ActivityTypeDefaults.forType(ActivityKind.Run).getMaxSpeed();
        double rideLimit = ActivityTypeDefaults.forType(ActivityKind.Cycle).getMaxSpeed();
        assertEquals("6:00 /km", AppUtils.formatPace(DistanceUnit.Kilometers, AppUtils.speedToPace(runLimit), true));
        assertEquals("40.0 km/h", AppUtils.formatSpeed(DistanceUnit.Kilometers, rideLimit, true));
        assertEquals("24.9 mph", AppUtils.formatSpeed(DistanceUnit.Miles, rideLimit, true));
    }

    @Test
    public void distancesSpeedsAndPacesInEachUnitSystem() {
        // The fourth argument adds the unit label, as the bare "1.00" for nautical miles shows.
        assertEquals("5.00 km", AppUtils.formatDistance(DistanceUnit.Kilometers, 5000.0, false, true, false));
        assertEquals("10.00 mi", AppUtils.formatDistance(DistanceUnit.Miles, 16093.44, false, true, false));
        assertEquals("1.00", AppUtils.formatDistance(DistanceUnit.NauticalMiles, 1852.0, false, false, false));
        // Fewer decimals as the number grows; precise keeps two.
        assertEquals("123.5 km", AppUtils.formatDistance(DistanceUnit.Kilometers, 123456.0, false, true, false));
        assertEquals("1235 km", AppUtils.formatDistance(DistanceUnit.Kilometers, 1234567.0, false, true, false));
        assertEquals("123.46 km", AppUtils.formatDistance(DistanceUnit.Kilometers, 123456.0, false, true, true));
        // Elevations in meters with kilometers, in feet otherwise.
        assertEquals("100 m", AppUtils.formatElevation(DistanceUnit.Kilometers, 100.0, true, true));
        assertEquals("328 ft", AppUtils.formatElevation(DistanceUnit.Miles, 100.0, true, true));

        assertEquals("10.0 mph", AppUtils.formatSpeed(DistanceUnit.Miles, 4.4704, true));
        // 1852 m in 300 s is one nautical mile in five minutes, or 12 knots.
        assertEquals("12.0 kn", AppUtils.formatSpeed(DistanceUnit.NauticalMiles, 1852.0 / 300.0, true));
        // 5 km in 25 minutes: 5:00 a kilometer, 8:03 a mile.
        double pace = AppUtils.computePace(5000.0, 1500.0);
        assertEquals("5:00 /km", AppUtils.formatPace(DistanceUnit.Kilometers, pace, true));
        // 0.3 s/m × 1609.344 = 482.8 s, which rounds up to 8:03 rather than being cut to 8:02.
        assertEquals("8:03 /mi", AppUtils.formatPace(DistanceUnit.Miles, pace, true));
        // The second pace, 0.24 s/m, is 240 s a kilometer, the 4:00 end, and the two ends are
        // joined by an en dash.
        assertEquals("4:00\u20135:00 /km", AppUtils.formatPaceRange(DistanceUnit.Kilometers, pace, 0.24, true));
        // The app setting stands in for an unset unit.
        AppUtils.distanceUnit = DistanceUnit.Miles;
        assertEquals("mi", AppUtils.distanceUnitLabel(DistanceUnit.AppSetting));
    }

    @Test
    public void paceAndSpeedTurnIntoEachOtherAndStandingStillIsNoPace() {
        double speed = 1000.0 / 300.0;
        // Pace is the inverse of speed: 1 / (1000/300) = 0.3 s/m, and the unit overload scales it
        // to 300 s a kilometer.
        assertEquals(0.3, AppUtils.speedToPace(speed), 1e-12);
        assertEquals(speed, AppUtils.paceToSpeed(AppUtils.speedToPace(speed)), 1e-12);
        assertEquals(300.0, AppUtils.speedToPace(DistanceUnit.Kilometers, speed), 1e-9);
        // A zero speed, distance or time gives 0 instead of an infinite value, and 0 formats as
        // 0:00.
        assertEquals(0.0, AppUtils.speedToPace(0.0), 0.0);
        assertEquals(0.0, AppUtils.computePace(0.0, 60.0), 0.0);
        assertEquals(0.0, AppUtils.computeSpeed(100.0, 0.0), 0.0);
        assertEquals("0:00 /km", AppUtils.formatPace(DistanceUnit.Kilometers, AppUtils.computePace(0.0, 60.0), true));
    }

    /** Values typed in the user's units, as the activity type and target editors take them. */
    @Test
    public void typedSpeedsAndPacesFollowTheUnitSetting() {
        // Typed values are read in the current unit: 40 km/h is 40 / 3.6 m/s, and a 6-minute
        // kilometer is 1000 / 360 m/s.
        assertEquals(40.0 / 3.6, AppUtils.convertSpeed(40.0), 1e-9);
        assertEquals(1000.0 / 360.0, AppUtils.convertPace(6.0), 1e-9);
        assertEquals(0.0, AppUtils.convertPace(0.0), 0.0);
        AppUtils.distanceUnit = DistanceUnit.Miles;
        assertEquals(4.4704, AppUtils.convertSpeed(10.0), 1e-9);
        assertEquals(1609.344 / 480.0, AppUtils.convertPace(8.0), 1e-9);
    }

    /** Pace zones keep speeds, slowest first; they are shown, edited and taken back as paces. */
    @Test
    public void runPaceZonesReadAsPaces() {
        ZoneSet zones = ZoneSet.newRunPace();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < zones.getZoneCount(); i++) {
            // toDisplay turns a stored zone speed into the pace that formatPace shows, and false
            // leaves out the unit, hence the bare times.
            shown.append(AppUtils.formatPace(DistanceUnit.Kilometers, AppUtils.toDisplay(zones.getZone(i).getValue()), false)).append(' ');
        }
        assertEquals("12:00 9:00 7:00 5:30 4:00 ", shown.toString());
        assertEquals(1000.0 / 180.0, zones.getMaxValue(), 1e-9);
        // paceInUnits gives the seconds per kilometer of a displayed pace, 180 s here.
        double seconds = AppUtils.paceInUnits(DistanceUnit.Kilometers, AppUtils.toDisplay(zones.getMaxValue()));
        assertEquals(180.0, seconds, 1e-9);
        // Dividing by the per-kilometer factor, paceInUnits of 1.0, turns 180 s back into a
        // display value, and fromDisplay restores the stored speed.
        assertEquals(zones.getMaxValue(), AppUtils.fromDisplay(seconds / AppUtils.paceInUnits(DistanceUnit.Kilometers, 1.0)), 1e-9);
    }
}
