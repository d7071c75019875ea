/*
 * Turns grouped run summaries into rows of a statistics table. loadDataSource fills the inherited
 * dataSource with a RunSummaryList for the stored list type, and the other overrides read from it:
 * getRowContent turns one summary's totals into localized label and value pairs, getFooterTitle
 * names a section, and willDisplayCell opens a read-only route screen for the run of the cell
 * being displayed. dataSource must be loaded before getFooterTitle or getRowContent, which read it
 * without a null check.
 */
package com.lanteza.meter;

import android.content.Context;

final class RunStatsProvider extends StatsListAdapter {
    /**
     * Passed to each RunSummaryList built by loadDataSource.
     */
    private final int listType;

    RunStatsProvider(Context context, int ctype) {
        super(context);
        listType = ctype;
    }

    /**
     * The screen that opens depends on trackId: 0 goes to RunHistoryRouteActivity, any other value
     * to RouteInfoActivity, and both get the same id and read-only mode. Nothing happens without a
     * context or a data source.
     */
    @Override
    void willDisplayCell(int section, int row, TableViewCell cell) {
        Context activity = getContext();
        if (activity != null && dataSource != null) {
            RunSummaryList.RunSummary run = dataSource.findRun(section, row);

            if (run.trackId == 0) {
                RunHistoryRouteActivity.RouteIntentArgs ia = new RunHistoryRouteActivity.RouteIntentArgs();
                ia.setRouteId(run.trackId);
                ia.setReadOnly(true);
                ia.launch(activity);
            } else {
                RouteInfoActivity.RouteIntent ia = new RouteInfoActivity.RouteIntent();
                ia.setRouteId(run.trackId);
                ia.setReadOnly(true);
                ia.launch(activity);
            }
        }
    }
    /**
     * Indexes runs by section alone, so each section's footer shows the name of the run at that
     * position in runs.
     */
    @Override
    String getFooterTitle(int section) {
        RunSummaryList.RunSummary run = dataSource.runs.get(section);
        return run.name;
    }

    /**
     * Rows are added in a fixed order: count and totals, averages, speed or pace, steps, heart
     * rate, cycle cadence, then power. A run without a start-linked activity yields an empty list.
     */
    @Override
    TextPairList getRowContent(int section, int row) {
        RunSummaryList.RunSummary run = dataSource.findRun(section, row);
        UserActivity activity = run.getStartLinked();

        TextPairList infoList = new TextPairList();

        if (activity != null) {
            boolean speedBased = activity.isSpeedBased();
            DistanceUnit units = activity.getDistanceUnit();

            String key;
            String displayText;

            // Positive totalCalories switches on both the total and the average energy rows.
            boolean hasEnergy = (run.totalCalories > 0.0);

            // The record count is shown as a plain integer and is also the divisor for every
            // average below.
            displayText = AppUtils.format("%d", run.recordCount);
            infoList.add(AppUtils.localize("CalendarCount"), displayText);

            displayText = AppUtils.formatDistance(units, run.totalDistance, false, true, true);
            infoList.add(AppUtils.localize("distanceLabel"), displayText);

            displayText = TimeFormat.formatDuration(run.totalTime, true);
            key = activity.formatLabel("%sTimeLower");
            infoList.add(key, displayText);

            displayText = AppUtils.formatElevation(units, run.totalAscent, true, true);
            infoList.add(AppUtils.localize("ascentLabel"), displayText);

            displayText = AppUtils.formatElevation(units, run.totalDescent, true, true);
            infoList.add(AppUtils.localize("descentLabel"), displayText);

            // Energy is labelled as calories or energy burn per AppUtils.useCalories, and
            // formatEnergy receives the inverse of that flag.
            if (hasEnergy) {
                displayText = AppUtils.formatEnergy(run.totalCalories, !AppUtils.useCalories);
                key = AppUtils.localize(AppUtils.useCalories ? "caloriesLabel" : "energyBurnLabel");
                infoList.add(key, displayText);
            }

            // Each average divides a total by recordCount; for example a totalDistance of 30 with
            // 3 records shows 10, and a totalTime of 5400 with 3 records shows 1800.
            displayText = AppUtils.formatDistance(units, run.totalDistance / run.recordCount, false, true, false);
            infoList.add(AppUtils.localize("CalendarAverageDistance"), displayText);

            displayText = TimeFormat.formatDuration(run.totalTime / run.recordCount, true);
            key = activity.formatLabel("Average%sTimeLower");
            infoList.add(key, displayText);

            displayText = AppUtils.formatElevation(units, run.totalAscent / run.recordCount, true, false);
            infoList.add(AppUtils.localize("CalendarAverageAscent"), displayText);

            displayText = AppUtils.formatElevation(units, run.totalDescent / run.recordCount, true, false);
            infoList.add(AppUtils.localize("CalendarAverageDescent"), displayText);

            if (hasEnergy) {
                displayText = AppUtils.formatEnergy(run.totalCalories / run.recordCount, !AppUtils.useCalories);
                key = AppUtils.localize(AppUtils.useCalories ? "CalendarAverageCalories" : "CalendarAverageEnergyBurn");
                infoList.add(key, displayText);
            }

            // Speed-based activities get average and fastest speed rows; all others get average
            // and fastest pace rows from the same distance and time.
            if (speedBased) {
                double speed = AppUtils.computeSpeed(run.totalDistance, run.totalTime);
                displayText = AppUtils.formatSpeed(units, speed, true);
                key = AppUtils.localize("CalendarAverageSpeed");
                infoList.add(key, displayText);

                double record = run.peakValue;
                // The fastest row is skipped when the stored value is zero or negative.
                if (record > 0.0) {
                    displayText = AppUtils.formatSpeed(units, record, true);
                    key = AppUtils.localize("fastestSpeedLabel");
                    infoList.add(key, displayText);
                }
            } else {
                double pace = AppUtils.computePace(run.totalDistance, run.totalTime);
                displayText = AppUtils.formatPace(units, pace, true);
                key = AppUtils.localize("CalendarAveragePace");
                infoList.add(key, displayText);

                double record = run.minPace;
                if (record > 0.0) {
                    displayText = AppUtils.formatPace(units, record, true);
                    key = AppUtils.localize("fastestPaceLabel");
                    infoList.add(key, displayText);
                }
            }

            // The step total and maximum step cadence rows are each shown only for a positive
            // value.
            if (run.stepCount > 0) {
                infoList.add(AppUtils.localize("stepsLabel"), AppUtils.formatSteps(run.stepCount, true));
            }

            if (run.maxStepRate > 0) {
                infoList.add(AppUtils.localize("maxStepCadenceLabel"), AppUtils.formatStepCadence(run.maxStepRate, true));
            }

            // Average step cadence needs both steps and a positive stepTime. It is shown only when
            // the computed value is above zero.
            if (run.stepCount > 0 && run.stepTime > 0.0) {
                int avgStepCadence = AppUtils.computeStepCadence(run.stepCount, run.stepTime);
                if (avgStepCadence > 0) {
                    infoList.add(AppUtils.localize("avgStepCadenceLabel"), AppUtils.formatStepCadence(avgStepCadence, true));
                }
            }

            // Both heart rate rows appear when either cadenceSum or maxHeartRate is positive. The
            // average is heartRateSum over cadenceSum, truncated: 45,000 over 300 gives 150, and
            // with cadenceSum at zero the average row shows 0.
            if (run.cadenceSum > 0.0 || run.maxHeartRate > 0) {
                int avgHeartRate;
                if (run.cadenceSum > 0.0) {
                    avgHeartRate = (int) (run.heartRateSum / run.cadenceSum);
                } else {
                    avgHeartRate = 0;
                }

                infoList.add(AppUtils.localize("maxHeartRateLabel"), AppUtils.formatHeartRate(run.maxHeartRate, true));
                infoList.add(AppUtils.localize("avgHeartRateLabel"), AppUtils.formatHeartRate(avgHeartRate, true));
            }

            // Cycle cadence follows the same pattern: the average is energySum over calorieSum,
            // truncated, so 5,000 over 60 gives 83, and it shows 0 when calorieSum is zero.
            if (run.calorieSum > 0.0 || run.maxCycleCadence > 0) {
                int avgCadence;
                if (run.calorieSum > 0.0) {
                    avgCadence = (int) (run.energySum / run.calorieSum);
                } else {
                    avgCadence = 0;
                }

                infoList.add(AppUtils.localize("maxCycleCadenceLabel"), AppUtils.formatCycleCadence(run.maxCycleCadence, true));
                infoList.add(AppUtils.localize("avgCycleCadenceLabel"), AppUtils.formatCycleCadence(avgCadence, true));
            }

            // All power rows, including the peak and variability rows, appear only inside this
            // block. The average is powerSum over powerTime, truncated.
            if (run.powerTime > 0.0 || run.maxPower > 0) {
                int avgPower;
                if (run.powerTime > 0.0) {
                    avgPower = (int) (run.powerSum / run.powerTime);
                } else {
                    avgPower = 0;
                }

                // When only maxPower is positive the average row still appears, showing 0.
                infoList.add(AppUtils.localize("maxPowerLabel"), AppUtils.formatPower(run.maxPower, true));
                infoList.add(AppUtils.localize("avgPowerLabel"), AppUtils.formatPower(avgPower, true));

                // Balance is powerBalanceSum over powerBalanceTime, rounded to the nearest whole number.
                if (run.powerBalanceTime > 0.0) {
                    // For example a sum of 1,010 over 20 gives 50.5, which Math.round turns into
                    // 51.
                    infoList.add(AppUtils.localize("avgPowerBalanceLabel"), AppUtils.formatPowerBalance((int) Math.round(run.powerBalanceSum / run.powerBalanceTime), true));
                }

                if (run.workSum > 0.0) {
                    infoList.add(AppUtils.localize("powerOutputLabel"), AppUtils.formatPowerOutput(run.workSum, true));
                }

                // Adjusted power is the fourth root of adjustedPowerFourthPowerSum over adjustedPowerTime, rounded. A ratio of
                // 1,600,000,000 gives 200.
                if (run.adjustedPowerTime > 0.0) {
                    int avgGAP = (int) Math.round(Math.pow(run.adjustedPowerFourthPowerSum / run.adjustedPowerTime, 0.25));
                    infoList.add(AppUtils.localize("adjustedPowerLabel"), AppUtils.formatPower(avgGAP, true));

                    // Variability is computed from the rounded adjusted power and the truncated
                    // average, and is shown only when AppUtils accepts it as valid.
                    double variance = AppUtils.computePowerVariability(avgGAP, avgPower);
                    if (AppUtils.isValidPowerVariability(variance)) {
                        displayText = AppUtils.formatPowerVariability(variance);
                        infoList.add(AppUtils.localize("powerVariabilityLabel"), displayText);
                    }
                }

                // Each peak row is shown only for a value AppUtils accepts as valid power, with a
                // fixed window text appended; only the first row carries a label, and the others
                // are added with a null key beneath it.
                if (AppUtils.isValidPower(run.maxLap)) {
                    displayText = AppUtils.formatPower(run.maxLap, true).concat(" (0:20)");
                    infoList.add(AppUtils.localize("peakPowerLabel"), displayText);
                }

                if (AppUtils.isValidPower(run.maxTemperature)) {
                    displayText = AppUtils.formatPower(run.maxTemperature, true).concat(" (1:00)");
                    infoList.add(null, displayText);
                }

                if (AppUtils.isValidPower(run.maxAltitude)) {
                    displayText = AppUtils.formatPower(run.maxAltitude, true).concat(" (5:00)");
                    infoList.add(null, displayText);
                }

                if (AppUtils.isValidPower(run.maxAscentRate)) {
                    displayText = AppUtils.formatPower(run.maxAscentRate, true).concat(" (10:00)");
                    infoList.add(null, displayText);
                }

                if (AppUtils.isValidPower(run.maxSpeed)) {
                    displayText = AppUtils.formatPower(run.maxSpeed, true).concat(" (20:00)");
                    infoList.add(null, displayText);
                }

                if (AppUtils.isValidPower(run.maxLoad)) {
                    displayText = AppUtils.formatPower(run.maxLoad, true).concat(" (1:00:00)");
                    infoList.add(null, displayText);
                }
            }
        }

        return infoList;
    }

    @Override
    void loadDataSource() {
        // Each call replaces dataSource with a newly built list, dropping the previous one.
        dataSource = new RunSummaryList(listType, true);
    }
}
