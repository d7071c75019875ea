/*
 * Checks that speed and pace graphs label their value axis through ScaledGraph. ScaledGraph takes
 * a range of speeds in meters per second, a tick count, a unit and a pace flag, and makes
 * StyledLabel ticks whose texts labels joins with spaces. Empty graphs are checked for their
 * default ranges. A fixed range shows how ticks picked in the user's unit map back to plotted
 * speeds.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Speed graphs plot meters per second; their axis reads speeds, or paces in pace mode. */
@RunWith(RobolectricTestRunner.class)
public class CoreGraphAxisTest {

    private static String labels(ChartAxis axis) {
        StringBuilder text = new StringBuilder();
        for (Object tick : axis.getTicks()) {
            text.append(((StyledLabel) tick).getText()).append(' ');
        }
        return text.toString().trim();
    }

    /** The job: an empty speed graph and an empty pace graph label their default ranges. */
    @Test
    public void speedAndPaceGraphsLabelTheirAxes() {
        SpeedGraphView speed = new SpeedGraphView(RuntimeEnvironment.getApplication());
        speed.setUnits(DistanceUnit.Kilometers);
        speed.reset();
        speed.setDataSet(null);
        // An empty km/h speed graph's default range yields ticks every 10 km/h, from 10 to 50.
        assertEquals("10 20 30 40 50", labels(new ScaledGraph(speed.getValueRange(), 3, DistanceUnit.Kilometers, false)));

        PaceGraphView pace = new PaceGraphView(RuntimeEnvironment.getApplication());
        pace.setUnits(DistanceUnit.Kilometers);
        pace.setPaceMode(true);
        pace.reset();
        pace.setDataSet(null);
        // In pace mode the labels are whole minutes per kilometer, slowest first, and the steps
        // between them are uneven.
        assertEquals("11:00 9:00 8:00", labels(new ScaledGraph(pace.getValueRange(), 3, DistanceUnit.Kilometers, true)));
    }

    /** Both pace graphs start from the same range: 12:00 to 8:00 a unit, as speeds. */
    @Test
    public void paceGraphsShareTheirDefaultRange() {
        for (boolean average : new boolean[] {false, true}) {
            MetricGraphView graph;
            if (average) {
                PaceGraphView view = new PaceGraphView(RuntimeEnvironment.getApplication());
                view.setUnits(DistanceUnit.Miles);
                view.setPaceMode(true);
                graph = view;
            } else {
                SpeedGraphView view = new SpeedGraphView(RuntimeEnvironment.getApplication());
                view.setUnits(DistanceUnit.Miles);
                view.setPaceMode(true);
                graph = view;
            }
            graph.reset();
            graph.setDataSet(null);
            // Top is the slower speed, 12:00 a mile (720 s), and bottom the faster, 8:00 a mile
            // (480 s); both graph kinds must give the same range.
            assertEquals(1609.344 / 720.0, graph.getValueRange().getTop(), 1e-4);
            assertEquals(1609.344 / 480.0, graph.getValueRange().getBottom(), 1e-4);
        }
    }

    /** Ticks are chosen in the user's units and placed back on the plotted speeds. */
    @Test
    public void ticksFollowTheUnitsAndSnapToWholeMinutes() {
        // Read as 2 m/s plus a height of 2, the range runs to 4 m/s, about 4.5 to 8.9 mph, so
        // whole-mph ticks 5 to 8 fit inside.
        FloatRect range = FloatRect.fromDoubles(0.0, 2.0, 100.0, 2.0);
        ScaledGraph mph = new ScaledGraph(range, 3, DistanceUnit.Miles, false);
        assertEquals("5 6 7 8", labels(mph));
        // The 6 mph tick converts back to 6 × 1609.344 / 3600 ≈ 2.68 m/s on the plot.
        assertEquals(6.0 * 1609.344 / 3600.0, mph.toPixel(((StyledLabel) mph.getTicks().get(1)).measure()), 1e-6);

        ScaledGraph minutes = new ScaledGraph(range, 3, DistanceUnit.Kilometers, true);
        assertEquals("8:00 6:00 5:00 4:00", labels(minutes));
        // The third pace tick, 5:00 a kilometer, sits at 1000 / 300 ≈ 3.33 m/s.
        assertEquals(1000.0 / 300.0, minutes.toPixel(((StyledLabel) minutes.getTicks().get(2)).measure()), 1e-6);
    }
}
