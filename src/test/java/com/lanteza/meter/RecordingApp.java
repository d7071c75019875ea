package com.lanteza.meter;

import android.location.Location;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

import meterserver.MeterServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * For the recording tests: starts the app as its launcher does and hands fixes to the fused
 * location client's callback.
 */
final class RecordingApp {
  private RecordingApp() {
  }

  /**
   * Starts the app from its launcher, runs the clock until the splash hands on to the first
   * screen, and selects the Run activity as the activity picker does.
   */
  static void open() throws Exception {
    System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
    MeterServer server = MeterServer.start();
    Robolectric.buildActivity(SplashMainActivity.class).setup();
    for (int second = 0; second < 30 && shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() == null; second++) {
      ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }
    server.stop();
    Activity2.selectActivity(1);
  }

  /** Releases the app as it terminates, so that the next test starts it afresh. */
  static void close() {
    MeterApplication.appRelease(false, "test");
  }

  static int count(String sql) {
    SQLStatement statement = new SQLStatement(sql);
    statement.step();
    int count = statement.columnInt();
    statement.close();
    return count;
  }

  /** Advances the clock a second and delivers one fix, north of the start by the given metres. */
  static void fix(double metresNorth, float accuracy) throws Exception {
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    Location location = new Location("fused");
    location.setLatitude(51.5 + metresNorth / 111195.0);
    location.setLongitude(-0.1);
    location.setAccuracy(accuracy);
    location.setAltitude(20.0);
    location.setTime(System.currentTimeMillis());
    Field controllerField = RunModel.class.getDeclaredField("locationController");
    controllerField.setAccessible(true);
    Field callbackField = LocationControllerFusedClient.class.getDeclaredField("locationCallback");
    callbackField.setAccessible(true);
    LocationCallback callback = (LocationCallback)callbackField.get(controllerField.get(null));
    callback.onLocationResult(LocationResult.create(Arrays.asList(location)));
  }
}
