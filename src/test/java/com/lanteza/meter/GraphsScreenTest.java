/*
 * Opens the graphs activity on a recorded test run, with the default graph choices, and finds
 * every MetricGraphView by walking the window's view tree. The tests then check each graph's type,
 * data set, value range and drawn output. choose replaces the settings' graph list and saves it,
 * and idling the main looper lets the screen rebuild before the tree is walked again. Series are
 * also built directly with WorkoutSync.createSeries for the run id, so that one graph type's
 * values can be compared with a sibling type that plots the same metric over another axis. Native
 * graphics mode lets the tests read back drawn pixels and texts.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The graphs screen: one graph of the reviewed run for each graph chosen in the settings, drawn
 * with its data; a change of the settings rebuilds it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphsScreenTest {
  /**
   * Kept so teardown can take the activity through pause, stop and destroy.
   */
  private ActivityController<GraphsActivity> controller;
  private GraphsActivity screen;

  @Before
  public void openScreen() throws Exception {
    TestRun.start();
    // A fresh install has no graphs chosen; the settings' defaults pick four.
    GraphsManager.loadDefaults();
    // The run is recorded before the activity is built, so the screen has data to plot as soon as
    // it is created.
    TestRun.record(false);
    controller = Robolectric.buildActivity(GraphsActivity.class).setup();
    screen = controller.get();
    // Runs pending main-thread work, such as layout, so the graphs have a size before the tests
    // create bitmaps from their width and height.
    ShadowLooper.idleMainLooper();
  }

  @After
  public void stopApp() throws Exception {
    // The screen is closed, as when the app's task is removed, so that no later start finds it
    // running and hands it its work.
    controller.pause().stop().destroy();
    TestRun.stop();
  }

  /**
   * Depth-first walk that adds graph views in child order; it does not look inside a
   * MetricGraphView, so a graph nested in another graph would not be collected.
   */
  private static void collect(View view, List<MetricGraphView> graphs) {
    if (view instanceof MetricGraphView) {
      graphs.add((MetricGraphView) view);
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collect(((ViewGroup) view).getChildAt(i), graphs);
      }
    }
  }

  private List<MetricGraphView> graphs() {
    List<MetricGraphView> graphs = new ArrayList<>();
    // Starts at the decor view so graphs anywhere in the window are found, in the child order that
    // the tests match against the order of the specs.
    collect(screen.getWindow().getDecorView(), graphs);
    return graphs;
  }

  @Test
  public void screenDrawsEachChosenGraphOfTheRun() {
    List<MetricGraphView> graphs = graphs();
    // A raw list of DisplaySettings, hence the cast below.
    List specs = GraphsManager.getSpecs();
    assertEquals(specs.size(), graphs.size());
    for (int i = 0; i < specs.size(); i++) {
      GraphType chosen = ((DisplaySettings) specs.get(i)).graphType;
      // A pace graph is its speed graph in pace mode, and has the speed graph's type.
      assertEquals(MetricGraphView.resolveSpeedOrPace(chosen, true), graphs.get(i).getType());
      assertTrue(graphs.get(i).getDataSet() != null);
    }
    // The altitude graph spans the run's distance and draws its line.
    MetricGraphView altitude = graphs.get(1);
    assertEquals(GraphType.AltitudeByDistance, altitude.getType());
    // The x range runs from the start to the distance at the last sample, so its width is the
    // run's total distance.
    assertEquals(TestRun.distance(TestRun.SAMPLES - 1), altitude.getValueRange().getWidth(), 0.01);
    Bitmap bitmap = Bitmap.createBitmap(altitude.getWidth(), altitude.getHeight(), Bitmap.Config.ARGB_8888);
    altitude.draw(new Canvas(bitmap));
    int linePixels = 0;
    for (int x = 0; x < bitmap.getWidth(); x++) {
      for (int y = 0; y < bitmap.getHeight(); y++) {
        // Counts only pixels that exactly equal the theme's path color; antialiased edge pixels of
        // another shade are not counted.
        linePixels += bitmap.getPixel(x, y) == ThemeColors.currentPathColor ? 1 : 0;
      }
    }
    // More line pixels than half the graph's width in columns is a loose check that the line
    // crosses much of the plot rather than being a dot.
    assertTrue(linePixels > altitude.getWidth() / 2);
  }

  /** Shows the chosen graphs, as the settings' change does. */
  private List<MetricGraphView> choose(GraphType... types) {
    // Clears the spec list in place and adds the new choices. The save that follows stores them,
    // and the screen rebuilds on the next looper idle, as changedGraphSettingsRebuildTheScreen
    // also shows.
    GraphsManager.getSpecs().clear();
    for (GraphType type : types) {
      DisplaySettings spec = new DisplaySettings();
      spec.graphType = type;
      GraphsManager.getSpecs().add(spec);
    }
    GraphsManager.save();
    ShadowLooper.idleMainLooper();
    return graphs();
  }

  /** The texts that the graph draws: its axes' labels, then its title and unit. */
  private static List<String> drawnTexts(MetricGraphView graph) {
    List<String> texts = new ArrayList<>();
    // Overrides only this drawText overload and does not call super, so each such text is recorded
    // rather than drawn, while every other drawing call still goes to the bitmap.
    graph.draw(new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888)) {
      @Override
      public void drawText(String text, float x, float y, Paint paint) {
        texts.add(text);
      }
    });
    return texts;
  }

  @Test
  public void altitudeAscentDescentAndGradeGraphsPlotTheRunByEachAxis() {
    List<MetricGraphView> graphs = choose(GraphType.AltitudeByTime, GraphType.AscentByDistance, GraphType.DescentByTime,
        GraphType.DescentByRunTime, GraphType.GradeByTime, GraphType.GradeByRunTime);
    assertEquals(6, graphs.size());
    // The time and run-time axes span the 600 s of the run; only the second graph, ascent by
    // distance, spans the total distance instead.
    double[] widths = {600.0, TestRun.distance(TestRun.SAMPLES - 1), 600.0, 600.0, 600.0, 600.0};
    for (int i = 0; i < graphs.size(); i++) {
      // The type name in the message tells which graph got no data.
      assertTrue(graphs.get(i).getType().name(), graphs.get(i).getDataSet() != null);
      assertEquals(widths[i], graphs.get(i).getValueRange().getWidth(), 0.01);
    }
    int runId = RunModel.getRunId();
    // Each plots its own metric: the same values as its sibling over another axis.
    assertEquals(TestRun.altitude(20), WorkoutSync.createSeries(GraphType.AltitudeByTime, runId).getPoint(20).yValue, 0.01);
    // Each pair holds a graph under test and a sibling of the same metric over another axis;
    // because both series have one point per sample, their y values must match at the same index.
    GraphType[][] siblings = {{GraphType.AscentByDistance, GraphType.AscentByTime}, {GraphType.DescentByTime, GraphType.DescentByDistance},
        {GraphType.DescentByRunTime, GraphType.DescentByDistance}, {GraphType.GradeByTime, GraphType.GradeByDistance},
        {GraphType.GradeByRunTime, GraphType.GradeByDistance}};
    for (GraphType[] pair : siblings) {
      // Samples 15 and 45 lie where GraphsTest finds ascent and descent above zero, and 60 is the
      // last sample.
      for (int i : new int[] {15, 45, 60}) {
        assertEquals(pair[0] + " at " + i, WorkoutSync.createSeries(pair[1], runId).getPoint(i).yValue,
            WorkoutSync.createSeries(pair[0], runId).getPoint(i).yValue, 0.01);
      }
    }
  }

  @Test
  public void stepGraphsPlotTheRunsStepsByEachAxis() {
    int runId = RunModel.getRunId();
    // Offsets of i × 10 s over samples 0 to 60 cover the same 600 s as the time axis.
    for (int i = 0; i < TestRun.SAMPLES; i++) { // 27 steps each 10 s, at 160 to 166 steps a minute
      SQLStatement row = new SQLStatement("INSERT INTO stepData (runID, sequenceID, timeOffset, steps, stepsPM) VALUES (?, ?, ?, ?, ?)");
      row.bindInt(runId);
      row.bindInt(i);
      row.bindDouble(i * 10.0);
      // The first row holds 0 steps and every later row 27, so the cumulative count at sample 60
      // is 27 × 60 = 1620.
      row.bindInt(i == 0 ? 0 : 27);
      // The cadence cycles through 160 to 166; at sample 10 it is 160 + 10 % 7 = 163.
      row.bindInt(160 + i % 7);
      row.step();
      // Each statement is closed after its single step, so a new one is prepared for every row.
      row.close();
    }
    List<MetricGraphView> graphs = choose(GraphType.StepCountByTime, GraphType.StepCountByDistance, GraphType.StepCadenceByTime,
        GraphType.StepCadenceByRunTime, GraphType.StepCadenceByDistance);
    assertEquals(5, graphs.size());
    for (MetricGraphView graph : graphs) {
      assertTrue(graph.getType().name(), graph.getDataSet() != null);
    }
    // Counts and cadences alike, over time and distance.
    SeriesBase countByTime = WorkoutSync.createSeries(GraphType.StepCountByTime, runId);
    SeriesBase cadenceByDistance = WorkoutSync.createSeries(GraphType.StepCadenceByDistance, runId);
    assertEquals(27.0 * 60, countByTime.getPoint(60).yValue, 0.01);
    assertEquals(163.0, cadenceByDistance.getPoint(10).yValue, 0.01);
    for (int i : new int[] {10, 30, 60}) {
      FloatPoint count = WorkoutSync.createSeries(GraphType.StepCountByDistance, runId).getPoint(i);
      assertEquals(countByTime.getPoint(i).yValue, count.yValue, 0.01);
      // Count by distance takes its x, the distance, from the same place as cadence by distance,
      // and its y from count by time.
      assertEquals(cadenceByDistance.getPoint(i).xValue, count.xValue, 0.01);
      assertEquals(cadenceByDistance.getPoint(i).yValue, WorkoutSync.createSeries(GraphType.StepCadenceByTime, runId).getPoint(i).yValue, 0.01);
      // For this run the time and run-time axes give the same x at each sample.
      assertEquals(countByTime.getPoint(i).xValue, WorkoutSync.createSeries(GraphType.StepCadenceByRunTime, runId).getPoint(i).xValue, 0.01);
    }
  }

  @Test
  public void caloriesRateGraphsPlotTheHeartRatesRateByEachAxis() {
    List<MetricGraphView> graphs = choose(GraphType.CaloriesRateByTime, GraphType.CaloriesRateByRunTime, GraphType.CaloriesRateByDistance);
    int runId = RunModel.getRunId();
    SeriesBase byRunTime = WorkoutSync.createSeries(GraphType.CaloriesRateByRunTime, runId);
    SeriesBase byTime = WorkoutSync.createSeries(GraphType.CaloriesRateByTime, runId);
    for (int i : new int[] {1, 30, 60}) {
      // The rate is above zero at every checked sample, including sample 1 near the start.
      assertTrue(byRunTime.getPoint(i).yValue > 0f);
      assertEquals(byRunTime.getPoint(i).yValue, byTime.getPoint(i).yValue, 0.01);
    }
    // The run-time and distance graphs must share the time graph's vertical range, so all three
    // scale the rate alike.
    for (MetricGraphView graph : graphs.subList(1, 3)) {
      assertEquals(graph.getValueRange().getTop(), graphs.get(0).getValueRange().getTop(), 0.01);
      assertEquals(graph.getValueRange().getHeight(), graphs.get(0).getValueRange().getHeight(), 0.01);
    }
  }

  @Test
  public void powerBalanceGraphsShowTheirPercentUnit() {
    for (MetricGraphView graph : choose(GraphType.PowerBalanceByTime, GraphType.PowerBalanceByRunTime, GraphType.PowerBalanceByDistance)) {
      List<String> texts = drawnTexts(graph);
      // drawnTexts puts the title and the unit last, so the final two entries are compared.
      assertEquals(graph.getType().name(), List.of("Power balance", "%"), texts.subList(texts.size() - 2, texts.size()));
    }
  }

  @Test
  public void changedGraphSettingsRebuildTheScreen() {
    // Removing the first default leaves three graphs and moves altitude by distance, formerly
    // second, to the front.
    GraphsManager.getSpecs().remove(0);
    GraphsManager.save();
    ShadowLooper.idleMainLooper();
    List<MetricGraphView> graphs = graphs();
    assertEquals(3, graphs.size());
    assertEquals(GraphType.AltitudeByDistance, graphs.get(0).getType());
  }
}
