/*
 * Table adapter that turns grouped run summaries into rows of localized label and value pairs.
 * Footers show each section's label, getRowContent expands one RunSummary into distance, time,
 * elevation, energy, speed or pace, steps, heart rate, cycle cadence and power rows, adding
 * optional rows only when their data is positive, and willDisplayCell starts the competitor
 * history screen in history mode for the displayed run. All lookups go through dataSource, which
 * loadDataSource sets.
 */
package com.lanteza.meter;

import android.content.Context;

final class RunSummaryAdapter extends StatsListAdapter {
   @Override
   void willDisplayCell(int section, int row, TableViewCell cell) {
      Context context = this.getContext();
      // Without a context or a data source nothing is started.
      if (context != null) {
         RunListBase source = this.dataSource;
         if (source != null) {
            RunListBase.RunSummary run = source.findRun(section, row);
            RunHistoryCompetitorActivity.RunHistoryCompetitorArgs args = new RunHistoryCompetitorActivity.RunHistoryCompetitorArgs();
            args.setCompetitorId(run.getId());
            args.setHistoryMode(true);
            args.start(context);
         }
      }

   }

   @Override
   String getFooterTitle(int section) {
      // Section indexes map directly into dataSource.runs.
      return this.dataSource.runs.get(section).getLabel();
   }

   @Override
   TextPairList getRowContent(int section, int row) {
      // Stays 0 unless powerTime is positive, and that 0 is then what the variability ratio
      // receives.
      int avgPower = 0;
      RunListBase.RunSummary run = this.dataSource.findRun(section, row);
      TextPairList content = new TextPairList();
      UserActivity activity = run.getActivity();
      // Without an activity the list comes back empty, since units and the speed-or-pace choice
      // come from it.
      if (activity != null) {
         boolean showsSpeed = activity.showsSpeed();
         DistanceUnit unit = activity.getDistanceUnit();
         // Energy rows appear only for a positive total; useCalories picks both the label and the
         // unit flag passed to formatEnergy.
         boolean hasCalories = run.totalCalories > 0.0;
         content.add(AppUtils.localizedString("CalendarCount"), AppUtils.format("%d", run.recordCount));
         content.add(AppUtils.localizedString("distanceLabel"), AppUtils.formatDistance(unit, run.totalDistance, false, true, true));
         content.add(activity.localizedString("%sTimeLower"), TimeFormat.format(run.totalTime, true));
         content.add(AppUtils.localizedString("ascentLabel"), AppUtils.formatElevation(unit, run.totalAscent, true, true));
         content.add(AppUtils.localizedString("descentLabel"), AppUtils.formatElevation(unit, run.totalDescent, true, true));
         if (hasCalories) {
            String calories = AppUtils.formatEnergy(run.totalCalories, !AppUtils.useCalories);
            content.add(AppUtils.localizedString(AppUtils.useCalories ? "caloriesLabel" : "energyBurnLabel"), calories);
         }

         // Averages divide each total by recordCount, e.g. a total distance of 42 over 6 records
         // averages 7.
         content.add(AppUtils.localizedString("CalendarAverageDistance"), AppUtils.formatDistance(unit, run.totalDistance / run.recordCount, false, true, false));
         content.add(activity.localizedString("Average%sTimeLower"), TimeFormat.format(run.totalTime / run.recordCount, true));
         content.add(AppUtils.localizedString("CalendarAverageAscent"), AppUtils.formatElevation(unit, run.totalAscent / run.recordCount, true, false));
         content.add(AppUtils.localizedString("CalendarAverageDescent"), AppUtils.formatElevation(unit, run.totalDescent / run.recordCount, true, false));
         if (hasCalories) {
            String averageCalories = AppUtils.formatEnergy(run.totalCalories / run.recordCount, !AppUtils.useCalories);
            content.add(AppUtils.localizedString(AppUtils.useCalories ? "CalendarAverageCalories" : "CalendarAverageEnergyBurn"), averageCalories);
         }

         // Speed activities show average and fastest speed; others show average pace and
         // run.minPace as fastest pace, each fastest row only when positive.
         if (showsSpeed) {
            content.add(AppUtils.localizedString("CalendarAverageSpeed"), AppUtils.formatSpeed(unit, AppUtils.speed(run.totalDistance, run.totalTime), true));
            double fastestSpeed = run.peakValue;
            if (fastestSpeed > 0.0) {
               content.add(AppUtils.localizedString("fastestSpeedLabel"), AppUtils.formatSpeed(unit, fastestSpeed, true));
            }
         } else {
            content.add(AppUtils.localizedString("CalendarAveragePace"), AppUtils.formatPace(unit, AppUtils.pace(run.totalDistance, run.totalTime), true));
            double fastestPace = run.minPace;
            if (fastestPace > 0.0) {
               content.add(AppUtils.localizedString("fastestPaceLabel"), AppUtils.formatPace(unit, fastestPace, true));
            }
         }

         if (run.stepCount > 0) {
            content.add(AppUtils.localizedString("stepsLabel"), AppUtils.formatSteps(run.stepCount, true));
         }

         if (run.maxStepRate > 0) {
            content.add(AppUtils.localizedString("maxStepCadenceLabel"), AppUtils.formatStepCadence(run.maxStepRate, true));
         }

         // The average cadence needs positive steps, positive step time and a positive result; the
         // maximum row above depends only on maxStepRate.
         int steps = run.stepCount;
         if (steps > 0) {
            double stepTime = run.stepTime;
            if (stepTime > 0.0) {
               int avgStepCadence = AppUtils.stepCadence(steps, stepTime);
               if (avgStepCadence > 0) {
                  content.add(AppUtils.localizedString("avgStepCadenceLabel"), AppUtils.formatStepCadence(avgStepCadence, true));
               }
            }
         }

         // cadenceSum is the divisor for the heart-rate average, truncated by the int cast:
         // heartRateSum 54000 over 360 gives 150. A maximum alone still shows both rows, with the
         // average as 0.
         double heartRateTime = run.cadenceSum;
         if (heartRateTime > 0.0 || run.maxHeartRate > 0) {
            int avgHeartRate = heartRateTime > 0.0 ? (int)(run.heartRateSum / heartRateTime) : 0;
            content.add(AppUtils.localizedString("maxHeartRateLabel"), AppUtils.formatHeartRate(run.maxHeartRate, true));
            content.add(AppUtils.localizedString("avgHeartRateLabel"), AppUtils.formatHeartRate(avgHeartRate, true));
         }

         // Same pattern for cycle cadence, with energySum divided by calorieSum.
         double cycleCadenceTime = run.calorieSum;
         if (cycleCadenceTime > 0.0 || run.maxCycleCadence > 0) {
            int avgCycleCadence = cycleCadenceTime > 0.0 ? (int)(run.energySum / cycleCadenceTime) : 0;
            content.add(AppUtils.localizedString("maxCycleCadenceLabel"), AppUtils.formatCycleCadence(run.maxCycleCadence, true));
            content.add(AppUtils.localizedString("avgCycleCadenceLabel"), AppUtils.formatCycleCadence(avgCycleCadence, true));
         }

         double powerTime = run.powerTime;
         // The whole power block, including the peak rows below, appears only with positive power
         // time or a positive maxPower.
         if (powerTime > 0.0 || run.maxPower > 0) {
            if (powerTime > 0.0) {
               avgPower = (int)(run.powerSum / powerTime);
            }

            content.add(AppUtils.localizedString("maxPowerLabel"), AppUtils.formatPower(run.maxPower, true));
            content.add(AppUtils.localizedString("avgPowerLabel"), AppUtils.formatPower(avgPower, true));
            if (run.powerBalanceTime > 0.0) {
               // Balance is rounded, not truncated: 1004 over 20 gives 50.2, shown as 50.
               content.add(AppUtils.localizedString("avgPowerBalanceLabel"), AppUtils.formatPowerBalance((int)Math.round(run.powerBalanceSum / run.powerBalanceTime), true));
            }

            if (run.workSum > 0.0) {
               content.add(AppUtils.localizedString("powerOutputLabel"), AppUtils.formatPowerOutput(run.workSum, true));
            }

            double adjustedPowerTime = run.adjustedPowerTime;
            // E.g. a fourth-power sum of 1.6e11 over time 1000 gives 1.6e8, whose fourth root
            // 112.47 rounds to 112.
            if (adjustedPowerTime > 0.0) {
               // Fourth root of the time-weighted mean of the fourth powers.
               int adjustedPower = (int)Math.round(Math.pow(run.adjustedPowerFourthPowerSum / adjustedPowerTime, 0.25));
               content.add(AppUtils.localizedString("adjustedPowerLabel"), AppUtils.formatPower(adjustedPower, true));
               double variability = AppUtils.powerRatio(adjustedPower, avgPower);
               // The ratio of adjusted to average power is listed only when isValidVariability
               // accepts it.
               if (AppUtils.isValidVariability(variability)) {
                  content.add(AppUtils.localizedString("powerVariabilityLabel"), AppUtils.formatVariability(variability));
               }
            }

            // Peak rows for fixed durations: only the first carries a label, the rest pass null so
            // they read as continuations, each suffixed with its duration from 0:20 up to 1:00:00.
            if (AppUtils.hasPower(run.maxLap)) {
               content.add(AppUtils.localizedString("peakPowerLabel"), AppUtils.formatPower(run.maxLap, true).concat(" (0:20)"));
            }

            if (AppUtils.hasPower(run.maxTemperature)) {
               content.add(null, AppUtils.formatPower(run.maxTemperature, true).concat(" (1:00)"));
            }

            if (AppUtils.hasPower(run.maxAltitude)) {
               content.add(null, AppUtils.formatPower(run.maxAltitude, true).concat(" (5:00)"));
            }

            if (AppUtils.hasPower(run.maxAscentRate)) {
               content.add(null, AppUtils.formatPower(run.maxAscentRate, true).concat(" (10:00)"));
            }

            if (AppUtils.hasPower(run.maxSpeed)) {
               content.add(null, AppUtils.formatPower(run.maxSpeed, true).concat(" (20:00)"));
            }

            if (AppUtils.hasPower(run.maxLoad)) {
               content.add(null, AppUtils.formatPower(run.maxLoad, true).concat(" (1:00:00)"));
            }
         }
      }

      return content;
   }

   @Override
   void loadDataSource() {
      // Replaces the data source with a fresh ItemListBuilder, which the row and footer lookups
      // then read.
      this.dataSource = new ItemListBuilder();
   }

   RunSummaryAdapter(Context context) {
      super(context);
   }
}
