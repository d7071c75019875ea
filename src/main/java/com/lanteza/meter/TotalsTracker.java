/*
 * Keeps a base distance and time plus the timestamp of the last start. While tracking, distance
 * grows by elapsed seconds divided by wheelFactor. Calls go start, then reads, then stop; stop
 * folds the elapsed amount into the bases and clears the timestamp. In demo runs the values come
 * from the stop series instead. Around each read, replaceLevel sets the run's end time, time limit
 * and stop offset to -1, then writes the computed value back, or restores the previous one.
 */
package com.lanteza.meter;

// tracks a distance and a time that advance while tracking; in demo runs both are read from the stop series
final class TotalsTracker {
   private Timestamp source;
   /**
    * The bases hold the values as of the last start, stop or setPosition. wheelFactor divides the
    * elapsed seconds, and limit is the demo distance at which the run is stopped.
    */
   private double baseDistance, baseTime, wheelFactor, limit;
   private boolean tracking;

   TotalsTracker() {
      reset();
   }

   /**
    * Returns the compact data's previous end time, or -1 if there is none. It then writes value
    * into whichever of the compact data, altitude series and cached run exist for the active run.
    */
   private double replaceLevel(double value) {
      // default for when there is no compact data
      double r = -1;

      CadenceSensorCheck compact = CadenceSensorCheck.getCompact(AppUtils.activeRunId);
      RunAltitude series = RunAltitude.forRun(AppUtils.activeRunId);
      RunSensorData run = RunSensorData.getCached(AppUtils.activeRunId);

      if (compact != null) {
         r = compact.getEndTime();
         compact.setEndTime(value);
      }

      if (series != null)
         series.setTimeLimit(value);

      if (run != null)
         run.setStopOffset(value);
      return r;
   }

   private void publishState() {
      // stops the run once the limit is reached
      RunModel.stopRun(false, Announcements.getStartStop() == RemoteControlMode.Always, null);
   }

   boolean isReady() {
      // When not tracking this reports ready. While tracking, a non-demo run is never ready; a
      // demo run checks its current position against whichever pause or zone data the run has.
      if (!tracking)
         return true;
      if (!RunModel.isDemoRun())
         return false;

      Timestamp now = RunModel.getCurrentTime();
      StopSeries ss = new StopSeries(AppUtils.activeRunId);
      // Example: a stop-series distance of 100 at baseDistance, with 30 seconds elapsed and
      // wheelFactor 2, gives 100 + 15 = 115.
      double total = ss.distanceAt(baseDistance) + now.secondsSince(source) / wheelFactor;
      if (ActivityStore.hasPauseData(AppUtils.activeRunId)) {
         if (RunStepData.hasStepDistance(AppUtils.activeRunId)) {
            PauseSeriesSpeed pause = PauseSeriesSpeed.create(AppUtils.activeRunId);
            return pause != null && pause.isPausedAt(total);
         }
         else if (RunSensorData.hasAveragePowerData(AppUtils.activeRunId)) {
            PauseSeriesMetric pause = PauseSeriesMetric.create(AppUtils.activeRunId);
            return pause != null && pause.isPausedAt(total);
         }
         else {
            CadenceZoneChecker zones = CadenceZoneChecker.create(AppUtils.activeRunId);
            return zones != null && zones.isAllowedAt(total);
         }
      }
      return false;
   }

   void reset() {
      source = null;
      baseDistance = baseTime = 0.0;
      wheelFactor = 1.0;
      tracking = false;
      limit = 0.0;

      // In demo runs, clearing also resets the run's end markers to -1.
      if (RunModel.isDemoRun())
         replaceLevel(-1);
   }

   double getDistance() {
      double distance;
      Timestamp now = RunModel.getCurrentTime();
      if (RunModel.isDemoRun()) {
         if (tracking) {
            // Clear the end markers first so the stop series is built without the previous offset.
            replaceLevel(-1);
            StopSeries ss = StopSeries.createSeries(AppUtils.activeRunId);
            distance = ss.distanceAt(baseDistance) + now.secondsSince(source) / wheelFactor;
            // Example: with limit 500 and a computed 520, the run is stopped and 500 is used. This
            // check repeats on every read past the limit.
            if (distance >= limit) {
               publishState();  // handles last stop
               distance = limit;
            }
            // The clamped position is mapped back through offsetAt, and the result becomes the
            // run's new end marker.
            distance = ss.offsetAt(distance);
            replaceLevel(distance);
         }
         else
            replaceLevel(distance = baseDistance);
      }
      else {
         distance = baseDistance;
         if (source != null)
            distance += now.secondsSince(source) / wheelFactor;
         // Example: distance 3, base speed 4 and wheelFactor 1 give -1, which is floored to 0.
         if (UserActivity.shouldAdjustDistance() && tracking) {
            distance -= RunModel.getBaseSpeed() / wheelFactor;
            if (distance < 0.0)
               distance = 0.0;
         }
      }
      return distance;
   }

   void setPosition(double meters, double sec) {
      // While tracking, the elapsed clock restarts now so the new base is not added to time
      // counted before it. When not tracking there is no clock.
      source = tracking ? RunModel.getCurrentTime() : null;
      baseDistance = meters;
      baseTime = sec;
   }

   void start(Timestamp startTime, double distance, double elevation, double factor) {
      source = startTime;
      baseDistance = distance;
      baseTime = elevation;
      wheelFactor = factor;
      tracking = true;

      // limit at which the run is stopped
      if (RunModel.isDemoRun()) {
         Double d = ActivityStore.getRunOffset(AppUtils.activeRunId);
         // With no stored offset the limit is 0, so any computed position reaches it.
         limit = d == null ? 0 : d;
      }
   }

   void stop(Timestamp stopTime) {
      double distance, elevation;
      if (RunModel.isDemoRun()) {
         replaceLevel(-1);
         StopSeries ss = StopSeries.createSeries(AppUtils.activeRunId);
         // Same clamp as getDistance, but the run is not stopped here.
         double total = ss.distanceAt(baseDistance) + stopTime.secondsSince(source) / wheelFactor;
         if (total >= limit)
            total = limit;
         distance = ss.offsetAt(total);
         replaceLevel(distance);
         elevation = ss.altitudeAt(total);
      }
      else {
         distance = baseDistance;
         elevation = baseTime;
         if (source != null)
            distance += stopTime.secondsSince(source) / wheelFactor;
         // Unlike getDistance, this adjustment does not depend on tracking. It moves base speed
         // divided by wheelFactor out of distance and into the time base.
         if (UserActivity.shouldAdjustDistance()) {
            double adjust = RunModel.getBaseSpeed();
            distance -= adjust / wheelFactor;
            if (distance < 0.0)
               distance = 0.0;
            elevation += adjust / wheelFactor;
         }
      }
      // After stopping, getDistance and getTime return these fixed values until the next start or
      // setPosition.
      baseDistance = distance;
      baseTime = elevation;
      source = null;
      tracking = false;
   }

   double getTime() {
      double time = baseTime;
      Timestamp now = RunModel.getCurrentTime();
      if (RunModel.isDemoRun()) {
         if (tracking) {
            // The previous end time is saved and restored afterwards, so reading the time leaves
            // the run's markers unchanged.
            double s = replaceLevel(-1);
            StopSeries ss = StopSeries.createSeries(AppUtils.activeRunId);
            time = ss.altitudeAt(ss.distanceAt(baseDistance) + now.secondsSince(source) / wheelFactor);
            replaceLevel(s);
         }
      }
      else {
         // This mirrors the subtraction in getDistance, adding the same amount to time while
         // tracking.
         if (UserActivity.shouldAdjustDistance() && tracking)
            time += RunModel.getBaseSpeed() / wheelFactor;
      }
      return time;
   }
}
