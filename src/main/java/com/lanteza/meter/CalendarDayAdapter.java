/*
 * Lists run summaries grouped by section and row, loading them through the RunSummaryLoader that
 * loadDataSource sets. getRowContent turns one summary's totals into label/value text pairs. The
 * order is totals, then per-record averages, then speed or pace, step, heart-rate, cycle-cadence
 * and power rows, and each group appears only when its data is present. The section footer shows
 * that section's notes. willDisplayCell opens the shoes screen for the run and is the only method
 * that checks dataSource for null first.
 */
package com.lanteza.meter;

import android.content.Context;

final class CalendarDayAdapter extends StatsListAdapter {
   CalendarDayAdapter(Context context) {
      super(context);
   }

   @Override
   void willDisplayCell(int section, int row, TableViewCell cell) {
      Context context = this.getContext();
      // Does nothing without a context or before loadDataSource has set dataSource. The run's
      // subtype is passed as the shoes id, and the screen opens modally.
      if (context != null && this.dataSource != null) {
         RunListBase.RunSummary run = this.dataSource.findRun(section, row);
         RunHistoryShoesActivity.ShoesIntentArgs args = new RunHistoryShoesActivity.ShoesIntentArgs();
         args.setShoesId(run.subtype);
         args.setModal(true);
         args.launch(context);
      }
   }

   @Override
   String getFooterTitle(int section) {
      // Indexes dataSource.runs directly by section, so the footer is the notes of that section's
      // entry.
      return this.dataSource.runs.get(section).getNotes();
   }

   @Override
   TextPairList getRowContent(int index, int subIndex) {
      // Returns an empty list when the run has no linked activity. That activity decides the
      // distance unit and whether speed or pace rows appear.
      RunListBase.RunSummary run = this.dataSource.findRun(index, subIndex);
      TextPairList text = new TextPairList();
      UserActivity stats = run.getStartLinked();
      if (stats != null) {
         boolean isSpeed = stats.isSpeedBased();
         DistanceUnit unit = stats.getDistanceUnit();
         // Energy rows appear only when totalCalories is positive; that value is what formatEnergy
         // shows.
         boolean hasCalories = run.totalCalories > 0.0D;
         if (run.initialDistance > 0.0D) {
            // The total-distance row shows initialDistance plus totalDistance and appears only when
            // initialDistance is positive.
            text.add(AppUtils.localizedString("CalendarTotalDistance"), AppUtils.formatDistance(unit, run.initialDistance + run.totalDistance, false, true, true));
         }

         // speed first holds the total distance for the distance and average-distance rows. It is
         // reused below for the best speed or pace.
         double speed = run.totalDistance;
         text.add(AppUtils.localizedString("CalendarCount"), AppUtils.format("%d", run.recordCount));
         text.add(AppUtils.localizedString("distanceLabel"), AppUtils.formatDistance(unit, speed, false, true, true));
         text.add(stats.localizedForActivity("%sTimeLower"), TimeFormat.formatDuration(run.totalTime, true));
         text.add(AppUtils.localizedString("ascentLabel"), AppUtils.formatElevation(unit, run.totalAscent, true, true));
         text.add(AppUtils.localizedString("descentLabel"), AppUtils.formatElevation(unit, run.totalDescent, true, true));
         if (hasCalories) {
            text.add(AppUtils.localizedString(AppUtils.useCalories ? "caloriesLabel" : "energyBurnLabel"), AppUtils.formatEnergy(run.totalCalories, !AppUtils.useCalories));
         }

         // Each average divides a total by recordCount. For example, 42 distance units over 3
         // records gives 14 per record.
         text.add(AppUtils.localizedString("CalendarAverageDistance"), AppUtils.formatDistance(unit, speed / run.recordCount, false, true, false));
         text.add(stats.localizedForActivity("Average%sTimeLower"), TimeFormat.formatDuration(run.totalTime / run.recordCount, true));
         text.add(AppUtils.localizedString("CalendarAverageAscent"), AppUtils.formatElevation(unit, run.totalAscent / run.recordCount, true, false));
         text.add(AppUtils.localizedString("CalendarAverageDescent"), AppUtils.formatElevation(unit, run.totalDescent / run.recordCount, true, false));
         if (hasCalories) {
            text.add(AppUtils.localizedString(AppUtils.useCalories ? "CalendarAverageCalories" : "CalendarAverageEnergyBurn"), AppUtils.formatEnergy(run.totalCalories / run.recordCount, !AppUtils.useCalories));
         }

         // Speed activities show average speed and peakValue as best. Others show average pace and
         // minPace. Each best row appears only when positive.
         if (isSpeed) {
            text.add(AppUtils.localizedString("CalendarAverageSpeed"), AppUtils.formatSpeed(unit, AppUtils.computeSpeed(run.totalDistance, run.totalTime), true));
            speed = run.peakValue;
            if (speed > 0.0D) {
               text.add(AppUtils.localizedString("fastestSpeedLabel"), AppUtils.formatSpeed(unit, speed, true));
            }
         } else {
            text.add(AppUtils.localizedString("CalendarAveragePace"), AppUtils.formatPace(unit, AppUtils.computePace(run.totalDistance, run.totalTime), true));
            speed = run.minPace;
            if (speed > 0.0D) {
               text.add(AppUtils.localizedString("fastestPaceLabel"), AppUtils.formatPace(unit, speed, true));
            }
         }

         if (run.stepCount > 0) {
            text.add(AppUtils.localizedString("stepsLabel"), AppUtils.formatSteps(run.stepCount, true));
         }

         if (run.maxStepRate > 0) {
            text.add(AppUtils.localizedString("maxStepCadenceLabel"), AppUtils.formatStepCadence(run.maxStepRate, true));
         }

         if (run.stepCount > 0 && run.stepTime > 0.0D) {
            int rate = AppUtils.computeStepCadence(run.stepCount, run.stepTime);
            if (rate > 0) {
               text.add(AppUtils.localizedString("avgStepCadenceLabel"), AppUtils.formatStepCadence(rate, true));
            }
         }

         // Stays 0 when powerTime is not positive, and is still passed to the variability
         // calculation.
         int avgPower = 0;
         // Heart-rate rows appear when either value is positive. The average is heartRateSum over
         // cadenceSum, truncated, so 54000 over 360 gives 150; it is 0 when cadenceSum is not
         // positive.
         if (run.cadenceSum > 0.0D || run.maxHeartRate > 0) {
            double cadenceSum = run.cadenceSum;
            int avgHeartRate;
            if (cadenceSum > 0.0D) {
               avgHeartRate = (int)(run.heartRateSum / cadenceSum);
            } else {
               avgHeartRate = 0;
            }

            text.add(AppUtils.localizedString("maxHeartRateLabel"), AppUtils.formatHeartRate(run.maxHeartRate, true));
            text.add(AppUtils.localizedString("avgHeartRateLabel"), AppUtils.formatHeartRate(avgHeartRate, true));
         }

         // Cycle-cadence rows follow the same pattern. They average energySum over calorieSum with
         // truncation and fall back to 0.
         if (run.calorieSum > 0.0D || run.maxCycleCadence > 0) {
            double calorieSum = run.calorieSum;
            int avgCadence;
            if (calorieSum > 0.0D) {
               avgCadence = (int)(run.energySum / calorieSum);
            } else {
               avgCadence = 0;
            }

            text.add(AppUtils.localizedString("maxCycleCadenceLabel"), AppUtils.formatCycleCadence(run.maxCycleCadence, true));
            text.add(AppUtils.localizedString("avgCycleCadenceLabel"), AppUtils.formatCycleCadence(avgCadence, true));
         }

         // Power rows appear when there is power time or a positive maximum. The average is
         // powerSum over powerTime, truncated.
         if (run.powerTime > 0.0D || run.maxPower > 0) {
            if (run.powerTime > 0.0D) {
               avgPower = (int)(run.powerSum / run.powerTime);
            }

            text.add(AppUtils.localizedString("maxPowerLabel"), AppUtils.formatPower(run.maxPower, true));
            text.add(AppUtils.localizedString("avgPowerLabel"), AppUtils.formatPower(avgPower, true));
            // The balance row needs its own positive time, and it rounds the averaged balance to
            // the nearest integer instead of truncating.
            if (run.powerBalanceTime > 0.0D) {
               text.add(AppUtils.localizedString("avgPowerBalanceLabel"), AppUtils.formatPowerBalance((int)Math.round(run.powerBalanceSum / run.powerBalanceTime), true));
            }

            if (run.workSum > 0.0D) {
               text.add(AppUtils.localizedString("powerOutputLabel"), AppUtils.formatPowerOutput(run.workSum, true));
            }

            if (run.adjustedPowerTime > 0.0D) {
               // Fourth root of the averaged fourth powers
               int adj = (int)Math.round(Math.pow(run.adjustedPowerFourthPowerSum / run.adjustedPowerTime, 0.25));
               // For two equal stretches at 100 and 300, the fourth powers average 4.1e9 and the
               // root rounds to 253. The plain average is 200.
               text.add(AppUtils.localizedString("adjustedPowerLabel"), AppUtils.formatPower(adj, true));
               // Variability compares adj with avgPower and is listed only when
               // AppUtils.isValidVariability accepts it.
               double variability = AppUtils.computeVariability(adj, avgPower);
               if (AppUtils.isValidVariability(variability)) {
                  text.add(AppUtils.localizedString("powerVariabilityLabel"), AppUtils.formatVariability(variability));
               }
            }

            // Best-effort rows cover windows from 0:20 to 1:00:00, each added only when
            // AppUtils.isValidPower accepts its value. Only the 0:20 row carries a label; the rest
            // pass a null label so they read as continuation rows.
            if (AppUtils.isValidPower(run.maxLap)) {
               text.add(AppUtils.localizedString("peakPowerLabel"), AppUtils.formatPower(run.maxLap, true).concat(" (0:20)"));
            }

            if (AppUtils.isValidPower(run.maxTemperature)) {
               text.add((String)null, AppUtils.formatPower(run.maxTemperature, true).concat(" (1:00)"));
            }

            if (AppUtils.isValidPower(run.maxAltitude)) {
               text.add((String)null, AppUtils.formatPower(run.maxAltitude, true).concat(" (5:00)"));
            }

            if (AppUtils.isValidPower(run.maxAscentRate)) {
               text.add((String)null, AppUtils.formatPower(run.maxAscentRate, true).concat(" (10:00)"));
            }

            if (AppUtils.isValidPower(run.maxSpeed)) {
               text.add((String)null, AppUtils.formatPower(run.maxSpeed, true).concat(" (20:00)"));
            }

            if (AppUtils.isValidPower(run.maxLoad)) {
               text.add((String)null, AppUtils.formatPower(run.maxLoad, true).concat(" (1:00:00)"));
            }
         }
      }

      return text;
   }

   @Override
   void loadDataSource() {
      // Replaces any earlier source with a new RunSummaryLoader. The other methods read dataSource
      // after this has run.
      this.dataSource = new RunSummaryLoader();
   }
}
