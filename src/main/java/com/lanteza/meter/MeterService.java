/*
 * Runs a foreground service that shows an ongoing workout notification while location is in use.
 * The static start and stop methods send intents through the application context, and
 * onStartCommand builds the notification and promotes the service to the foreground.
 */
package com.lanteza.meter;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

public final class MeterService extends Service
{
   private static Intent createIntent(Context context) { return new Intent(context, MeterService.class); }

   static void start()
   {
      // Nothing starts without location permission; onStartCommand declares the location
      // foreground service type on API 34 and later.
      if (LocationPermissionHandler.isGranted())
      {
         final Context context = MeterApplication.getAppContext();

         if (context != null)
         {
            final Intent intent = createIntent(context);

            // From Android 8.0 a service started this way must call startForeground soon after,
            // which onStartCommand does on every start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
            else context.startService(intent);
         }
      }
   }

   static void stop()
   {
      final Context context = MeterApplication.getAppContext();

      if (context != null)
      {
         final Intent intent = createIntent(context);

         // Any RuntimeException from stopService is dropped, so stop never throws.
         try
         {
            context.stopService(intent);
         }
         catch (RuntimeException e)
         {
         }
      }
   }

   /*----------------------------------------------------------------------------------------------
    *--- Service Overrides
    *--------------------------------------------------------------------------------------------*/

   @Override public int onStartCommand(Intent intent, int flags, int startId)
   {
      final UserActivity thisActivity = RunModel.getCurrentActivity();
      // With no current activity the message is null, and the notification is built without it.
      final String message = thisActivity != null ? AppUtils.format(AppUtils.getString("AutoMessageCommaSepOnFmt"), thisActivity.getLabel(), AppUtils.getDeviceName()) : null;
      final Notification notification = new MeterNotificationBuilder(this, NotificationType.OnWorkout, message).build();
      // The same id 1000 is used on every start, so repeated starts update one notification
      // instead of adding more.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(1000, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
      else startForeground(1000, notification);
      // START_NOT_STICKY: if the system kills the process, the service is not recreated until
      // start is called again.
      return START_NOT_STICKY;
   }

   @Override public void onTaskRemoved(Intent rootIntent)
   {
      ApplicationLog.logLine("MeterService.onTaskRemoved");
   }

   @Override public IBinder onBind(Intent intent) { return null; }

}
