/*
 * Tests MeterService. After a run starts, the service's start command puts it in the foreground
 * under notification id 1000. The notification's text names the activity and device, and tapping
 * it reopens SplashMainActivity with the workout notify kind. MeterService.start only queues the
 * service once fine location permission has been granted. RecordingApp opens and closes the app
 * around each test.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The service that keeps a recording alive, and its workout notification. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class MeterServiceTest {
  @Before
  public void open() throws Exception {
    RecordingApp.open();
  }

  @After
  public void close() throws Exception {
    RecordingApp.close();
    // The location permission that the test allowed goes with the test's app, as the app's
    // process goes when a permission is taken back.
    Field granted = LocationPermissionHandler.class.getDeclaredField("granted");
    // The null target in set shows that granted is static. Clearing it means the next test starts
    // without the permission, which the start check below depends on.
    granted.setAccessible(true);
    granted.set(null, false);
  }

  @Test
  public void runningServiceShowsTheWorkoutNotification() {
    RunModel.startRun(true, false, false, null);
    // The service is built and created, then gets one start command with flags 0 and start id 1.
    MeterService service = Robolectric.buildService(MeterService.class).create().startCommand(0, 1).get();
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals(1000, shadowOf(service).getLastForegroundNotificationId());
    assertEquals("Run on " + AppUtils.getDeviceName(), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(AppUtils.getAppName(), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    // The saved intent is the one a tap on the notification would launch.
    Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(SplashMainActivity.class.getName(), tap.getComponent().getClassName());
    // If the prefixed extra were missing, getIntExtra would return -1 and the comparison would
    // fail.
    assertEquals(NotificationType.OnWorkout.getCode(), tap.getIntExtra(MeterNotificationBuilder.prefixedKey("notifyKind"), -1));
  }

  @Test
  public void serviceStartsOnlyWithLocationPermission() {
    // Without the permission nothing is started, so the started-service queue stays empty.
    MeterService.start();
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    // A result of 0 is PackageManager.PERMISSION_GRANTED, so this reports fine location as
    // allowed.
    new LocationPermissionHandler().onRequestPermissionsResult(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {0});
    MeterService.start();
    assertEquals(MeterService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    MeterService.stop();
    assertEquals(MeterService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
  }
}
