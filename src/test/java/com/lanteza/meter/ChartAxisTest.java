package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The axes of the graphs: their ticks over the value range, the tick labels in the run's units,
 * and how the labels are laid out beside the plot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartAxisTest {
  private static List<String> labels(ChartAxis axis) {
    List<String> texts = new ArrayList<>();
    for (Object tick : axis.getTicks()) {
      texts.add(((StyledLabel) tick).getText());
    }
    return texts;
  }

  @Test
  public void valueAxisStepsEvenlyOverTheRange() {
    // 3 to 47 bpm in five ticks: a step of 8 from the first step above the minimum.
    HeartRateAxis axis = new HeartRateAxis(FloatRect.create(0f, 3f, 10f, 44f), 5, DistanceUnit.Kilometers, false);
    assertEquals(Arrays.asList("4", "12", "20", "28", "36", "44"), labels(axis));
  }

  @Test
  public void distanceAxisLabelsInTheRunsUnit() {
    UnitScaledStat axis = new UnitScaledStat(FloatRect.create(0f, 0f, 1800f, 10f), 5, DistanceUnit.Kilometers, false);
    assertEquals(Arrays.asList("0.1", "0.4", "0.7", "1.0", "1.3", "1.6"), labels(axis));
  }

  @Test
  public void altitudeAxisLabelsInMetres() {
    // Altitude 80 to 120 m, as the altitude, ascent and descent graphs label it.
    DescentSeries axis = new DescentSeries(FloatRect.create(0f, 80f, 1800f, 40f), 3, DistanceUnit.Kilometers, false);
    assertEquals(Arrays.asList("80", "90", "100", "110"), labels(axis));
  }

  @Test
  public void timeAxisLabelsWholeMinutes() {
    SimplePaceMetric axis = new SimplePaceMetric(FloatRect.create(0f, 0f, 600f, 10f), 3, DistanceUnit.Kilometers, false);
    assertEquals(Arrays.asList("1:00", "4:00", "7:00"), labels(axis));
  }

  @Test
  public void overlappingLabelsAreDropped() {
    // Twenty ticks of 2 m beside a plot 60 px tall leave room for only a few labels.
    DescentSeries axis = new DescentSeries(FloatRect.create(0f, 80f, 1800f, 40f), 20, DistanceUnit.Kilometers, false);
    FloatRect strip = FloatRect.create(0f, 0f, 40f, 60f);
    axis.layoutItems(strip, strip, strip, null);
    List<?> ticks = axis.getTicks();
    assertTrue(ticks.size() > 1 && ticks.size() < 20);
    for (int i = 1; i < ticks.size(); i++) {
      FloatRect lower = ((StyledLabel) ticks.get(i - 1)).getBounds();
      FloatRect upper = ((StyledLabel) ticks.get(i)).getBounds();
      assertTrue(upper.getBottom() - lower.getTop() <= 4f);
    }
  }
}
