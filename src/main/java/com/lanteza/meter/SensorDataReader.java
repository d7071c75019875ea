package com.lanteza.meter;

/**
 * Reads live values from one BLE device. Each reading is null when the device has no wrapper for
 * it.
 */
final class SensorDataReader {
   private final BleDevice source;

   SensorDataReader(BleDevice source) {
      this.source = source;
   }

   private double currentTime() {
      return Timestamp.currentTime();
   }

   Integer getHeartRate() {
      BoxedInteger w = source.getIntegerValue();
      return w != null ? w.value : null;
   }

   String getSensorTypes() {
      // Types are listed as heart rate, speed, cadence, then power, joined by ", ".
      SeparatedBuilder types = SeparatedBuilder.createWithSeparator(", ");
      if (source.hasIndicatingService()) {
         types.append(AppUtils.localized("SensorsHeartRateType"));
      }
      if (source.hasNotifyingService()) {
         types.append(AppUtils.localized("SensorsBikeSpeedType"));
      }
      if (source.hasReadableService()) {
         types.append(AppUtils.localized("SensorsBikeCadenceType"));
      }
      if (source.hasWritableService()) {
         types.append(AppUtils.localized("SensorsBikePowerType"));
      }
      return types.build();
   }

   /**
    * Only a connecting device is disconnected; a connected one is left alone.
    */
   void resetIfNeeded() {
      if (source.isConnecting()) {
         source.disconnect();
      }
   }

   String getSensorName() {
      LabelledStrings w = source.getDeviceInfo();
      return w != null ? w.third : null;
   }

   IndexTimePair getSpeedCadence() { // null if there is no sample, -1 values if the sample is stale while connected
      WheelRpmCalculator s = source.getSpeedSample();
      if (s != null) {
         // A speed/cadence sample is fresh for under 2 seconds. One updated 2.5 s ago gives -1
         // values while connected and null otherwise.
         if (currentTime() - s.getLastUpdateTime() < 2.0)
            return new IndexTimePair(s.getWheelRpm(), s.getAccumulatedRevs());
         else if (source.isConnected())
            return new IndexTimePair(-1, -1);
      }
      return null;
   }

   Integer getCadence() { // null if there is no sample, 0 if the sample is stale while connected
      IndexAndValue w = source.getBatteryWrapper();
      if (w != null) {
         // Here w.value holds the update time. A sample is fresh for under 10 seconds, and a stale
         // one reads as 0 cadence while connected.
         if (currentTime() - w.value < 10.0)
            return w.index;
         else if (source.isConnected())
            return 0;
      }
      return null;
   }

   // returns null if there is no sample, -1 values if the sample is stale while connected;
   // a valid power may be doubled
   GridPoint getPower() {
      CyclingPowerService w = source.getCyclingPowerService();
      if (w != null) {
         PowerSample r = w.getWheelInfo();
         if (r != null) {
            if (currentTime() - r.updateTime < 2.0) {
               boolean twice = false;
               int power = r.instantPower;
               // An invalid power is returned as is with twice false. A valid one is doubled only
               // when isPowerUsable, so 150 becomes 300.
               if (AppUtils.isValidPower(power)) {
                  if (w.isPowerUsable()) {
                     twice = true;
                     power *= 2;
                  }
               }
               // Balance is rounded to the nearest int, so 49.5 becomes 50.
               return new GridPoint(power, (int) Math.round(r.powerBalance), twice);
            }
            else if (source.isConnected())
               return new GridPoint(-1, -1, false);
         }
      }
      return null;
   }

   IndexedTimestamp getPedal() { // null if there is no sample, -1 values if the sample is stale while connected
      WheelRpmCalculator w = source.getWheelRpmCalculator();
      if (w != null) {
         // Pedal data stays fresh for up to 5 seconds, longer than the 2 used for speed and power.
         if (currentTime() - w.getLastUpdateTime() < 5.0)
            return new IndexedTimestamp(w.getWheelRpm(), w.getAccumulatedRevs());
         else if (source.isConnected())
            return new IndexedTimestamp(-1, -1);
      }
      return null;
   }

   Double getTemperature() {
      return source.getRssi();
   }
}
