/*
 * Feeds fused-provider location fixes into the LocationController pipeline. onStart subscribes to
 * an app-activation notification and asks for one-second high-accuracy updates. Each fix in a
 * delivered batch is wrapped in a CoordinateConverter, handed to the listener, stored as the last
 * location and passed to feedLocation. onStop removes the updates, clears the last location,
 * unsubscribes and cancels the background runner, and the started flag turns repeated onStart or
 * onStop calls into no-ops. Warning dialogs about power saving and location mode are posted when
 * the activation notification arrives, and a warning is not posted again once it has been shown.
 */
package com.lanteza.meter;

import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class LocationControllerFusedClient extends LocationController
{
  /**
   * These are static, so they outlive any single controller: a shown warning stays suppressed for
   * the process, and the wall-clock setting, once turned on, stays on.
   */
  private static boolean locationMethodWarningShown, powerSaveWarningShown, usesWallClockTimestamp;

  private final LocationCallback locationCallback;
  private final LocationRequest locationRequest;
  private AsyncRunner backgroundTask;
  private FusedLocationProviderClient fusedClient;
  /**
   * started tracks onStart and onStop; locationUpdatesRequested is set only when the provider
   * confirms the request and is cleared by stopLocationUpdates.
   */
  private boolean started, locationUpdatesRequested;
  private NotificationListener notificationObserver;

  LocationControllerFusedClient()
  {
    this.locationCallback = new LocationCallback()
    {
      @Override
      public void onLocationAvailability(final LocationAvailability availability)
      {
        ApplicationLog.logFormatted("LocationControllerFusedClient.onLocationAvailability", "%s", availability.toString());
      }

      @Override
      public void onLocationResult(final LocationResult locationResult)
      {
        final var locations = locationResult.getLocations();
        // An empty batch is logged and dropped without touching the last location.
        if (locations.isEmpty())
        {
          ApplicationLog.logPair("LocationControllerFusedClient.onLocationResult", "no locations");
          return;
        }

        // During a demo run, real fixes are ignored entirely.
        if (RunModel.isDemoRun())
          return;

        // With mock locations allowed, a batch passes only if its first location's string form
        // contains "mock", so other fixes are dropped in that mode.
        if (AppUtils.allowMockLocations && !locations.get(0).toString().contains("mock"))
          return;

        for (final var location : locationResult.getLocations())
        {
          final var receivedWhen = Timestamp.now();
          final var converter = new CoordinateConverter(location, receivedWhen, getElevation());
          // When usesWallClockTimestamp is set, the converter's timestamp is replaced by the time
          // the fix arrived here.
          if (usesWallClockTimestamp)
            converter.setTimestamp(receivedWhen);

          final var listener = getListener();
          if (listener != null)
            listener.onLocation(LocationControllerFusedClient.this, converter);

          // The receiving notification goes out only on the change from no last location to one:
          // on the first fix, and again on the first fix after stopLocationUpdates clears it.
          if (getLastLocation() == null)
          {
            setLastLocation(converter);
            NotificationCenter.publish("ModelLocationServicesReceivingNotification");
          }
          else
          {
            setLastLocation(converter);
          }

          feedLocation(converter);
        }
      }
    };

    // Asks for a fix about every 1000 ms at high accuracy; the same request object is reused on
    // every restart.
    this.locationRequest = LocationRequest.create()
      .setInterval(1000)
      .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    // The manufacturer match is case-insensitive, since both sides are lowercased.
    if (Build.MANUFACTURER.toLowerCase().contains("BullittGroupLimited".toLowerCase()))
      usesWallClockTimestamp = true;

    if (usesWallClockTimestamp)
      ApplicationLog.logLine("LocationControllerFusedClient.useWallClockTimestamp");
  }

  private void stopLocationUpdates()
  {
    if (fusedClient != null)
      fusedClient.removeLocationUpdates(locationCallback);
    // Clearing the last location makes the next received fix publish the receiving notification
    // again.
    setLastLocation(null);
    locationUpdatesRequested = false;
  }

  private void showLocationWarnings()
  {
    // Warns only when power saving is on and the app's battery use is restricted. The flag is set
    // inside runOn, so it changes only once the dialog has actually been shown on an activity.
    if (!powerSaveWarningShown && isPowerSaveOn() && !isBatteryUnrestricted())
    {
      MeterActivity.postActivityAction(new MeterActivity.ActivityAction()
      {
        @Override
        void runOn(final MeterActivity activity)
        {
          final var dialog = new FadingAlertDialog(activity);
          dialog.setTitle(AppUtils.getString("PowerSaveModeTitle"));
          dialog.setMessage(AppUtils.getString("PowerSaveModeMessage"));
          dialog.setPositiveButton(AppUtils.getString("OK"));
          dialog.show();
          powerSaveWarningShown = true;
        }
      });
    }

    if (!locationMethodWarningShown)
    {
      final var locationMode = getLocationMode();
      // Any mode other than high accuracy or sensors only, such as battery saving or off, triggers
      // the warning.
      if ((locationMode != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) &&
          (locationMode != Settings.Secure.LOCATION_MODE_SENSORS_ONLY))
      {
        MeterActivity.postActivityAction(new MeterActivity.ActivityAction()
        {
          @Override
          void runOn(final MeterActivity activity)
          {
            final var dialog = new FadingAlertDialog(activity);
            dialog.setTitle(AppUtils.getString("LocationMethodTitle"));
            dialog.setMessage(AppUtils.getString("LocationMethodMessage"));
            dialog.setPositiveButton(AppUtils.getString("OK"));
            dialog.show();
            locationMethodWarningShown = true;
          }
        });
      }
    }
  }

  private void registerNotificationObserver()
  {
    // Warnings are checked each time this activation notification arrives while the controller is
    // started.
    final NotificationListener listener = new NotificationListener()
    {
      @Override
      public void onNotification(final String name, final Object userInfo)
      {
        switch (name)
        {
          case "ABApplicationDidBecomeActiveTwoSecondsLaterNotification" ->
          {
            showLocationWarnings();
          }
        }
      }
    };

    notificationObserver = listener;
    NotificationCenter.subscribe("ABApplicationDidBecomeActiveTwoSecondsLaterNotification", listener);
  }

  private void requestLocationUpdates()
  {
    // Does nothing before onStart, and once a request has been confirmed, further calls return at
    // once.
    if (!started || locationUpdatesRequested)
      return;

    fusedClient = LocationServices.getFusedLocationProviderClient(MeterApplication.getAppContext());
    try
    {
      fusedClient.requestLocationUpdates(locationRequest, locationCallback, null)
        .addOnCompleteListener(new OnCompleteListener<Void>()
        {
          @Override
          public void onComplete(final Task<Void> task)
          {
            if (task.isSuccessful())
            {
              ApplicationLog.logFormatted("LocationControllerFusedClient.requestLocationUpdates", "success, manufacturer=\"%s\", model=\"%s\"", Build.MANUFACTURER, Build.MODEL);
              locationUpdatesRequested = true;
            }
            else
            {
              final var exception = task.getException();
              if (exception != null)
                ApplicationLog.logFormatted("LocationControllerFusedClient.requestLocationUpdates", "exception, %s", exception.toString());
              else
                ApplicationLog.logPair("LocationControllerFusedClient.requestLocationUpdates", "failure");
            }
          }
        });
    }
    catch (SecurityException exception)
    {
      // A missing permission surfaces here as a synchronous SecurityException; it is only logged,
      // and locationUpdatesRequested stays false.
      ApplicationLog.logFormatted("LocationControllerFusedClient.requestLocationUpdates", "exception, %s", exception.toString());
    }
  }

  private void unregisterNotificationObserver()
  {
    if (notificationObserver != null)
    {
      // Unsubscribes the listener from every notification and drops the reference, so a second
      // call does nothing.
      NotificationCenter.unsubscribeAll(notificationObserver);
      notificationObserver = null;
    }
  }

  @Override
  void onStart()
  {
    if (started)
      return;

    // The flag is set before requestLocationUpdates, which returns at once unless started is true.
    started = true;
    backgroundTask = new AsyncRunner();
    registerNotificationObserver();
    requestLocationUpdates();
  }

  @Override
  void onStop()
  {
    if (!started)
      return;

    stopLocationUpdates();
    unregisterNotificationObserver();
    // backgroundTask is created in onStart and only cancelled here; this class starts no work on
    // it.
    if (backgroundTask != null)
    {
      backgroundTask.cancelAll();
      backgroundTask = null;
    }
    started = false;
  }
}
