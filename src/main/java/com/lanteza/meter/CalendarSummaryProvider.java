/*
 * Builds the label/value rows for each entry in a sectioned summary list, drawing on a
 * RunSummaryList of the configured type. loadDataSource fills the inherited dataSource, and
 * getRowContent, willDisplayCell and getFooterTitle all read from it. getRowContent finds the run
 * by section and row and adds rows only when that run has a start-linked object. Fixed rows come
 * first, then optional groups that appear only when their totals are positive or pass a validity
 * check. willDisplayCell opens the history screen for the linked activity, and the footer shows
 * the linked object's name.
 */
package com.lanteza.meter;

import android.content.Context;

final class CalendarSummaryProvider extends StatsListAdapter {

    /**
     * Passed to RunSummaryList on every loadDataSource call.
     */
    private final int type;

    CalendarSummaryProvider(Context context, int type) {

        super(context);

        this.type = type;
    }

    @Override
    void loadDataSource() {

        // Replaces the inherited dataSource; later lookups through findRun and runs read this
        // instance.
        dataSource = new RunSummaryList(type);
    }

    @Override
    TextPairList getRowContent(int section, int row) {

        var r = dataSource.findRun(section, row);

        var list = new TextPairList();

        // When this is null, no rows are added and an empty list is returned.
        var a = r.getStartLinked();

        if (a != null) {

            // Chooses the speed rows or the pace rows further down.
            var speed = a.isSpeedBased();

            var units = a.getUnits();

            // Gates the average energy row, so runs with no recorded energy show no such row.
            var power = r.totalCalories > 0.0;

            list.add(AppUtils.localize("CalendarCount"), AppUtils.format("%d", r.recordCount));

            list.add(AppUtils.localize("distanceLabel"), AppUtils.formatDistance(units, r.totalDistance, false, true, true));

            list.add(a.formatTypeLabel("%sTimeLower"), TimeFormat.formatDuration(r.totalTime, true));

            list.add(AppUtils.localize("ascentLabel"), AppUtils.formatAltitude(units, r.totalAscent, true, true));

            list.add(AppUtils.localize("descentLabel"), AppUtils.formatAltitude(units, r.totalDescent, true, true));

            if (power) {

                // Average energy per record; for example, a totalCalories of 1200 over 4 records gives
                // 300.
                var kj = r.totalCalories / r.recordCount;

                // The label and the unit both follow AppUtils.useCalories, and formatEnergy
                // receives its negation.
                list.add(AppUtils.localize(AppUtils.useCalories ? "CalendarAverageCalories" : "CalendarAverageEnergyBurn"), AppUtils.formatEnergy(kj, !AppUtils.useCalories));
            }

            if (speed) {

                // The average is derived from total distance and total time rather than stored, so
                // it is consistent with the distance and time rows above.
                list.add(AppUtils.localize("CalendarAverageSpeed"), AppUtils.formatSpeed(units, AppUtils.computeSpeed(r.totalDistance, r.totalTime), true));

                // Peak speed is shown only when positive; the pace branch likewise hides a zero
                // minPace.
                if (r.peakValue > 0.0)

                    list.add(AppUtils.localize("fastestSpeedLabel"), AppUtils.formatSpeed(units, r.peakValue, true));

            } else {

                list.add(AppUtils.localize("CalendarAveragePace"), AppUtils.formatPace(units, AppUtils.computePace(r.totalDistance, r.totalTime), true));

                if (r.minPace > 0.0)

                    list.add(AppUtils.localize("fastestPaceLabel"), AppUtils.formatPace(units, r.minPace, true));
            }

            if (r.stepCount > 0)

                list.add(AppUtils.localize("stepsLabel"), AppUtils.formatSteps(r.stepCount, true));

            if (r.maxStepRate > 0)

                list.add(AppUtils.localize("maxStepCadenceLabel"), AppUtils.formatStepCadence(r.maxStepRate, true));

            // Both guards keep computeStepCadence away from zero inputs, and a non-positive result
            // still hides the row.
            if (r.stepCount > 0 && r.stepTime > 0.0) {

                var rate = AppUtils.computeStepCadence(r.stepCount, r.stepTime);

                if (rate > 0)

                    list.add(AppUtils.localize("avgStepCadenceLabel"), AppUtils.formatStepCadence(rate, true));
            }

            // The group appears when either field is present, and the average falls back to 0 when
            // cadenceSum is zero; the int cast truncates, e.g. heartRateSum 1500 over cadenceSum
            // 10.5 gives 142.86, shown as 142.
            if (r.cadenceSum > 0.0 || r.maxHeartRate > 0) {

                var rate = r.cadenceSum > 0.0 ? (int)(r.heartRateSum / r.cadenceSum) : 0;

                list.add(AppUtils.localize("maxHeartRateLabel"), AppUtils.formatHeartRate(r.maxHeartRate, true));

                list.add(AppUtils.localize("avgHeartRateLabel"), AppUtils.formatHeartRate(rate, true));
            }

            if (r.calorieSum > 0.0 || r.maxCycleCadence > 0) {

                // Same pattern: energySum over calorieSum, truncated, or 0 when calorieSum is
                // zero.
                var rate = r.calorieSum > 0.0 ? (int)(r.energySum / r.calorieSum) : 0;

                list.add(AppUtils.localize("maxCycleCadenceLabel"), AppUtils.formatCycleCadence(r.maxCycleCadence, true));

                list.add(AppUtils.localize("avgCycleCadenceLabel"), AppUtils.formatCycleCadence(rate, true));
            }

            // Same rule as above: avg is truncated and is 0 when powerTime is zero.
            if (r.powerTime > 0.0 || r.maxPower > 0) {

                var avg = r.powerTime > 0.0 ? (int)(r.powerSum / r.powerTime) : 0;

                list.add(AppUtils.localize("maxPowerLabel"), AppUtils.formatPower(r.maxPower, true));

                list.add(AppUtils.localize("avgPowerLabel"), AppUtils.formatPower(avg, true));

                if (r.powerBalanceTime > 0.0) {

                    // Rounds instead of truncating, e.g. a powerBalanceSum of 506 over a
                    // powerBalanceTime of 10 gives 50.6, shown as 51.
                    var balance = (int)Math.round(r.powerBalanceSum / r.powerBalanceTime);

                    list.add(AppUtils.localize("avgPowerBalanceLabel"), AppUtils.formatPowerBalance(balance, true));
                }

                if (r.workSum > 0.0)

                    list.add(AppUtils.localize("powerOutputLabel"), AppUtils.formatPowerOutput(r.workSum, true));

                if (r.adjustedPowerTime > 0.0) {

                    // For example, adjustedPowerFourthPowerSum 1.6e10 over adjustedPowerTime 10 gives 1.6e9, whose fourth root
                    // is 200.
                    var n = r.adjustedPowerFourthPowerSum / r.adjustedPowerTime;

                    // fourth root of the averaged value
                    var rate = (int)Math.round(Math.pow(n, 0.25));

                    list.add(AppUtils.localize("adjustedPowerLabel"), AppUtils.formatPower(rate, true));

                    // Compares the rounded adjusted power with the truncated average, which can be
                    // 0 when powerTime is zero; the row is shown only if the result passes
                    // isValidPowerVariability.
                    var variability = AppUtils.computePowerVariability(rate, avg);

                    if (AppUtils.isValidPowerVariability(variability))

                        list.add(AppUtils.localize("powerVariabilityLabel"), AppUtils.formatPowerVariability(variability));
                }

                // Each peak row is gated separately by isValidPower; only this one carries a
                // label, and the later rows pass null with a fixed suffix, so they appear as
                // unlabeled rows beneath it.
                if (AppUtils.isValidPower(r.maxLap))

                    list.add(AppUtils.localize("peakPowerLabel"), AppUtils.formatPower(r.maxLap, true).concat(" (0:20)"));

                if (AppUtils.isValidPower(r.maxTemperature))

                    list.add(null, AppUtils.formatPower(r.maxTemperature, true).concat(" (1:00)"));

                if (AppUtils.isValidPower(r.maxAltitude))

                    list.add(null, AppUtils.formatPower(r.maxAltitude, true).concat(" (5:00)"));

                if (AppUtils.isValidPower(r.maxAscentRate))

                    list.add(null, AppUtils.formatPower(r.maxAscentRate, true).concat(" (10:00)"));

                if (AppUtils.isValidPower(r.maxSpeed))

                    list.add(null, AppUtils.formatPower(r.maxSpeed, true).concat(" (20:00)"));

                if (AppUtils.isValidPower(r.maxLoad))

                    list.add(null, AppUtils.formatPower(r.maxLoad, true).concat(" (1:00:00)"));
            }
        }

        return list;
    }

    @Override
    void willDisplayCell(int section, int row, TableViewCell cell) {

        var context = getContext();

        // Without a context or a loaded dataSource, the call does nothing.
        if (context != null && dataSource != null) {

            var r = dataSource.findRun(section, row);

            var a = r.getStartLinked();

            if (a != null) {

                var id = a.getId();

                var args = new RunHistoryActivityActivity.RunHistoryActivityArgs();

                args.setActivityId(id);

                // Marks the launch as coming from the summary screen before starting it with the
                // context.
                args.setFromSummary(true);

                args.start(context);
            }
        }
    }

    @Override
    String getFooterTitle(int section) {

        // Indexes runs directly by section, so section must be a valid index into that list.
        var r = dataSource.runs.get(section);

        var a = r.getStartLinked();

        return a != null ? a.getName() : null;
    }
}
