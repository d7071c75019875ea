/*
 * Builds the label/value rows for a calendar summary list from run totals held by its data source,
 * and opens a run-history screen when a cell is displayed. loadDataSource installs an
 * EntryListLoader as dataSource, which willDisplayCell, getFooterTitle and getRowContent then
 * read. Only willDisplayCell checks it for null, so it must be loaded before footers or rows are
 * asked for. getRowContent looks up one summary by row and section. It emits rows only when that
 * summary has a linked start activity, choosing speed or pace rows and adding step, heart rate,
 * cadence and power rows only where their totals are nonzero.
 */
package com.lanteza.meter;

import android.content.Context;

final class CalendarSummaryAdapter extends StatsListAdapter
{
    CalendarSummaryAdapter(final Context context) {
        super(context);
    }

    @Override
    void willDisplayCell(final int rowIndex, final int sectionIndex, final TableViewCell tableViewCell) {
        final Context context = this.getContext();
        // Returns without acting when the adapter has no context or no data source has been loaded
        // yet.
        if (context == null || this.dataSource == null) {
            return;
        }
        final RunHistoryBikeActivity.RunHistoryBikeArgs runHistoryBikeArgs = new RunHistoryBikeActivity.RunHistoryBikeArgs();
        // The looked-up summary's kind code is passed as the bike id, and the screen is started
        // modally from this adapter's context.
        runHistoryBikeArgs.setBikeId(this.dataSource.findRun(rowIndex, sectionIndex).getKindCode());
        runHistoryBikeArgs.setModal(true);
        runHistoryBikeArgs.start(context);
    }

    @Override
    String getFooterTitle(final int index) {
        // Footer titles index straight into dataSource.runs, so index must lie within that list's
        // bounds.
        return this.dataSource.runs.get(index).getTitle();
    }

    @Override
    TextPairList getRowContent(final int selectedRowIndex, final int selectedSectionIndex) {
        final RunListBase.RunSummary run = this.dataSource.findRun(selectedRowIndex, selectedSectionIndex);
        final TextPairList list = new TextPairList();
        // With no linked start activity the method returns an empty list; the activity supplies
        // the distance unit and decides whether speed or pace rows are shown.
        final UserActivity startLinked = run.getStartLinked();
        if (startLinked != null) {
            final boolean speedBased = startLinked.isSpeedBased();
            final DistanceUnit distanceUnit = startLinked.getDistanceUnit();
            final boolean hasEnergy = run.totalCalories > 0.0;
            // The cumulative row appears only when a starting distance exists, and it shows that
            // distance plus the period's distance, e.g. 1200 and 300 show 1500.
            if (run.initialDistance > 0.0) {
                list.add(AppUtils.localizedString("CalendarTotalDistance"), AppUtils.formatDistance(distanceUnit, run.initialDistance + run.totalDistance, false, true, true));
            }
            list.add(AppUtils.localizedString("CalendarCount"), AppUtils.format("%d", run.recordCount));
            list.add(AppUtils.localizedString("distanceLabel"), AppUtils.formatDistance(distanceUnit, run.totalDistance, false, true, true));
            list.add(startLinked.localizedFormat("%sTimeLower"), TimeFormat.format(run.totalTime, true));
            list.add(AppUtils.localizedString("ascentLabel"), AppUtils.formatElevation(distanceUnit, run.totalAscent, true, true));
            list.add(AppUtils.localizedString("descentLabel"), AppUtils.formatElevation(distanceUnit, run.totalDescent, true, true));
            // With useCalories set, the row is labelled caloriesLabel and formatEnergy gets false;
            // otherwise it is labelled energyBurnLabel and gets true, so the flag passed is always
            // the inverse of useCalories.
            if (hasEnergy) {
                final boolean useCalories = AppUtils.useCalories;
                final double energy = run.totalCalories;
                boolean showEnergyBurn;
                if (!AppUtils.useCalories) {
                    showEnergyBurn = true;
                }
                else {
                    showEnergyBurn = false;
                }
                list.add(AppUtils.localizedString(useCalories ? "caloriesLabel" : "energyBurnLabel"), AppUtils.formatEnergy(energy, showEnergyBurn));
            }
            // The averages divide by run.recordCount, so these rows assume a count of at least 1.
            list.add(AppUtils.localizedString("CalendarAverageDistance"), AppUtils.formatDistance(distanceUnit, run.totalDistance / run.recordCount, false, true, false));
            list.add(startLinked.localizedFormat("Average%sTimeLower"), TimeFormat.format(run.totalTime / run.recordCount, true));
            list.add(AppUtils.localizedString("CalendarAverageAscent"), AppUtils.formatElevation(distanceUnit, run.totalAscent / run.recordCount, true, false));
            list.add(AppUtils.localizedString("CalendarAverageDescent"), AppUtils.formatElevation(distanceUnit, run.totalDescent / run.recordCount, true, false));
            if (hasEnergy) {
                list.add(AppUtils.localizedString(AppUtils.useCalories ? "CalendarAverageCalories" : "CalendarAverageEnergyBurn"), AppUtils.formatEnergy(run.totalCalories / run.recordCount, !AppUtils.useCalories));
            }
            // Speed-based activities show average speed from distance and time, plus a fastest
            // speed when peakValue is positive; others show average pace, plus a fastest pace when
            // minPace is positive.
            if (speedBased) {
                list.add(AppUtils.localizedString("CalendarAverageSpeed"), AppUtils.formatSpeed(distanceUnit, AppUtils.computeSpeed(run.totalDistance, run.totalTime), true));
                if (run.peakValue > 0.0) {
                    list.add(AppUtils.localizedString("fastestSpeedLabel"), AppUtils.formatSpeed(distanceUnit, run.peakValue, true));
                }
            }
            else {
                list.add(AppUtils.localizedString("CalendarAveragePace"), AppUtils.formatPace(distanceUnit, AppUtils.computePace(run.totalDistance, run.totalTime), true));
                if (run.minPace > 0.0) {
                    list.add(AppUtils.localizedString("fastestPaceLabel"), AppUtils.formatPace(distanceUnit, run.minPace, true));
                }
            }
            if (run.stepCount > 0) {
                list.add(AppUtils.localizedString("stepsLabel"), AppUtils.formatSteps(run.stepCount, true));
            }
            if (run.maxStepRate > 0) {
                list.add(AppUtils.localizedString("maxStepCadenceLabel"), AppUtils.formatStepCadence(run.maxStepRate, true));
            }
            // Average step cadence needs both a step count and step time, and the row is still
            // skipped when the computed cadence comes out as 0.
            if (run.stepCount > 0 && run.stepTime > 0.0) {
                final int stepCadence = AppUtils.computeStepCadence(run.stepCount, run.stepTime);
                if (stepCadence > 0) {
                    list.add(AppUtils.localizedString("avgStepCadenceLabel"), AppUtils.formatStepCadence(stepCadence, true));
                }
            }
            // The block shows when either an average source or a maximum exists. The average is
            // heartRateSum divided by cadenceSum and truncated, e.g. 54000 over 400 gives 135. It
            // falls back to 0 rather than dividing by zero.
            if (run.cadenceSum > 0.0 || run.maxHeartRate > 0) {
                int avgHeartRate;
                if (run.cadenceSum > 0.0) {
                    avgHeartRate = (int)(run.heartRateSum / run.cadenceSum);
                }
                else {
                    avgHeartRate = 0;
                }
                list.add(AppUtils.localizedString("maxHeartRateLabel"), AppUtils.formatHeartRate(run.maxHeartRate, true));
                list.add(AppUtils.localizedString("avgHeartRateLabel"), AppUtils.formatHeartRate(avgHeartRate, true));
            }
            // Same pattern: average cycle cadence is energySum over calorieSum, truncated, or 0
            // when calorieSum is not positive, while the maximum is still shown.
            if (run.calorieSum > 0.0 || run.maxCycleCadence > 0) {
                int avgCycleCadence;
                if (run.calorieSum > 0.0) {
                    avgCycleCadence = (int)(run.energySum / run.calorieSum);
                }
                else {
                    avgCycleCadence = 0;
                }
                list.add(AppUtils.localizedString("maxCycleCadenceLabel"), AppUtils.formatCycleCadence(run.maxCycleCadence, true));
                list.add(AppUtils.localizedString("avgCycleCadenceLabel"), AppUtils.formatCycleCadence(avgCycleCadence, true));
            }
            // Power rows appear when there is timed power data or a recorded maximum; avgPower is
            // powerSum over powerTime, truncated, and is reused below for variability.
            if (run.powerTime > 0.0 || run.maxPower > 0) {
                int avgPower;
                if (run.powerTime > 0.0) {
                    avgPower = (int)(run.powerSum / run.powerTime);
                }
                else {
                    avgPower = 0;
                }
                list.add(AppUtils.localizedString("maxPowerLabel"), AppUtils.formatPower(run.maxPower, true));
                list.add(AppUtils.localizedString("avgPowerLabel"), AppUtils.formatPower(avgPower, true));
                if (run.powerBalanceTime > 0.0) {
                    // Balance is rounded rather than truncated, e.g. 2560 over 50 is 51.2 and
                    // shows 51.
                    list.add(AppUtils.localizedString("avgPowerBalanceLabel"), AppUtils.formatPowerBalance((int)Math.round(run.powerBalanceSum / run.powerBalanceTime), true));
                }
                if (run.workSum > 0.0) {
                    list.add(AppUtils.localizedString("powerOutputLabel"), AppUtils.formatPowerOutput(run.workSum, true));
                }
                // Needs adjustedPowerTime > 0. For example, a fourth-power sum of 8.2e9 over time
                // 2 gives 4.1e9, whose fourth root rounds to 253. Variability then compares that
                // with avgPower and is shown only if isValidPowerVariability accepts it.
                if (run.adjustedPowerTime > 0.0) {
                    // fourth root of the mean of the fourth powers
                    final int adjustedPower = (int)Math.round(Math.pow(run.adjustedPowerFourthPowerSum / run.adjustedPowerTime, 0.25));
                    list.add(AppUtils.localizedString("adjustedPowerLabel"), AppUtils.formatPower(adjustedPower, true));
                    final double variability = AppUtils.computePowerVariability(adjustedPower, avgPower);
                    if (AppUtils.isValidPowerVariability(variability)) {
                        list.add(AppUtils.localizedString("powerVariabilityLabel"), AppUtils.formatPowerVariability(variability));
                    }
                }
                // Each best-window power is added only if isValidPower accepts it. The 0:20 row
                // carries the label, and the longer windows pass a null label with their window
                // length appended to the value.
                if (AppUtils.isValidPower(run.maxLap)) {
                    list.add(AppUtils.localizedString("peakPowerLabel"), AppUtils.formatPower(run.maxLap, true).concat(" (0:20)"));
                }
                if (AppUtils.isValidPower(run.maxTemperature)) {
                    list.add(null, AppUtils.formatPower(run.maxTemperature, true).concat(" (1:00)"));
                }
                if (AppUtils.isValidPower(run.maxAltitude)) {
                    list.add(null, AppUtils.formatPower(run.maxAltitude, true).concat(" (5:00)"));
                }
                if (AppUtils.isValidPower(run.maxAscentRate)) {
                    list.add(null, AppUtils.formatPower(run.maxAscentRate, true).concat(" (10:00)"));
                }
                if (AppUtils.isValidPower(run.maxSpeed)) {
                    list.add(null, AppUtils.formatPower(run.maxSpeed, true).concat(" (20:00)"));
                }
                if (AppUtils.isValidPower(run.maxLoad)) {
                    list.add(null, AppUtils.formatPower(run.maxLoad, true).concat(" (1:00:00)"));
                }
            }
        }
        return list;
    }

    @Override
    void loadDataSource() {
        // Each call replaces the source with a new EntryListLoader instance.
        this.dataSource = new EntryListLoader();
    }
}
