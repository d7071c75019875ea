package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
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
  private GraphsActivity screen;

  @Before
  public void openScreen() throws Exception {
    TestRun.start();
    // A fresh install has no graphs chosen; the settings' defaults pick four.
    GraphsManager.loadDefaults();
    TestRun.record(false);
    screen = Robolectric.buildActivity(GraphsActivity.class).setup().get();
    ShadowLooper.idleMainLooper();
  }

  @After
  public void stopApp() throws Exception {
    TestRun.stop();
  }

  private static void collect(View view, List<GraphView2> graphs) {
    if (view instanceof GraphView2) {
      graphs.add((GraphView2) view);
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collect(((ViewGroup) view).getChildAt(i), graphs);
      }
    }
  }

  private List<GraphView2> graphs() {
    List<GraphView2> graphs = new ArrayList<>();
    collect(screen.getWindow().getDecorView(), graphs);
    return graphs;
  }

  @Test
  public void screenDrawsEachChosenGraphOfTheRun() {
    List<GraphView2> graphs = graphs();
    List specs = GraphsManager.getSpecs();
    assertEquals(specs.size(), graphs.size());
    for (int i = 0; i < specs.size(); i++) {
      GraphType chosen = ((DisplaySettings) specs.get(i)).graphType;
      // A pace graph is its speed graph in pace mode, and has the speed graph's type.
      assertEquals(GraphView2.resolveSpeedOrPace(chosen, true), graphs.get(i).getType());
      assertTrue(graphs.get(i).getDataSet() != null);
    }
    // The altitude graph spans the run's distance and draws its line.
    GraphView2 altitude = graphs.get(1);
    assertEquals(GraphType.AltitudeByDistance, altitude.getType());
    assertEquals(TestRun.distance(TestRun.SAMPLES - 1), altitude.getBounds2().getWidth(), 0.01);
    Bitmap bitmap = Bitmap.createBitmap(altitude.getWidth(), altitude.getHeight(), Bitmap.Config.ARGB_8888);
    altitude.draw(new Canvas(bitmap));
    int linePixels = 0;
    for (int x = 0; x < bitmap.getWidth(); x++) {
      for (int y = 0; y < bitmap.getHeight(); y++) {
        linePixels += bitmap.getPixel(x, y) == ThemeColors.currentPathColor ? 1 : 0;
      }
    }
    assertTrue(linePixels > altitude.getWidth() / 2);
  }

  @Test
  public void changedGraphSettingsRebuildTheScreen() {
    GraphsManager.getSpecs().remove(0);
    GraphsManager.save();
    ShadowLooper.idleMainLooper();
    List<GraphView2> graphs = graphs();
    assertEquals(3, graphs.size());
    assertEquals(GraphType.AltitudeByDistance, graphs.get(0).getType());
  }
}
