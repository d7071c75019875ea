/*
 * Shows a plan summary table and exports it as CSV. The lifecycle hooks pass start, stop, rebuild
 * and exit on to the table adapter, which is created in onCreateView, so those hooks depend on the
 * view having been created. loadRunData writes a header row, then one row per summary from the
 * adapter's data source. Each row derives averages, paces, cadences and power figures from the
 * summary's running sums.
 */
package com.lanteza.meter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public final class PlanExportFragment extends RunAnalysisFragment {

    /**
     * Created in onCreateView; it is null before then, so the lifecycle hooks below would fail if
     * they ran earlier.
     */
    private StatsListAdapter planTable;

    @Override
    void markResumed() {
        super.markResumed();
        planTable.onStart();
    }

    @Override
    void markPaused() {
        super.markPaused();
        planTable.onStop();
    }

    @Override
    void updateCreatedState() {
        super.updateCreatedState();
        TableView.rebuildIfPresent(planTable.getTable());
    }

    @Override
    void onPreDestroy() {
        super.onPreDestroy();
        planTable.onExit();
    }

    @Override
    CsvWriter loadRunData(boolean compress, boolean external) {
        // beforeStartup and afterStartup bracket the export on both paths, including when no file
        // could be opened.
        MeterApplication.beforeStartup();
        final String csvName = csvName();
        CsvWriter csvWriter = new CsvWriter(csvName, external);
        csvWriter.setCompress(compress);
        // Without a file, the writer is returned with nothing written and without close, so
        // callers can test getFile() for null.
        if (csvWriter.getFile() != null) {
            // All three unit labels come from the current distance unit. sSecsFmt serves as the
            // unit of the ascent and descent columns.
            final String sDistanceFmt = AppUtils.getDistanceUnit(AppUtils.distanceUnit.getCode());
            final String sTimeFmt = AppUtils.getSpeedUnit(AppUtils.distanceUnit.getCode());
            final String sSecsFmt = AppUtils.getElevationUnit(AppUtils.distanceUnit.getCode());

            // The header has 39 cells, one per field written in each data row below, so a new
            // column must be added in both places. writeText and writeFormatted receive keys such
            // as CSVHeaderCount, while writeField receives text that is already built here.
            csvWriter.writeText("Plan");
            csvWriter.writeText("CSVHeaderCount");
            csvWriter.writeFormatted("CSVHeaderDistanceFmt", sDistanceFmt);

            final ActivityTypeInfo activityType = ActivityTypeInfo.forType(ActivityTypeInfo.getDefaultType());
            String csvTitle = activityType.localize("%sTime");
            csvWriter.writeField(csvTitle);
            csvWriter.writeFormatted("CSVHeaderSecsFmt", csvTitle);
            csvWriter.writeFormatted("CSVHeaderAscentFmt", sSecsFmt);
            csvWriter.writeFormatted("CSVHeaderDescentFmt", sSecsFmt);
            // useCalories only chooses which header key is used; the column keeps the same
            // position either way.
            csvTitle = AppUtils.useCalories ? "CSVHeaderCalories" : "CSVHeaderEnergyBurn";
            csvWriter.writeText(csvTitle);
            csvWriter.writeFormatted("CSVHeaderAverageDistanceFmt", sDistanceFmt);
            csvTitle = activityType.localize("Average%sTime");
            csvWriter.writeField(csvTitle);
            csvWriter.writeFormatted("CSVHeaderSecsFmt", csvTitle);
            csvWriter.writeFormatted("CSVHeaderAverageAscentFmt", sSecsFmt);
            csvWriter.writeFormatted("CSVHeaderAverageDescentFmt", sSecsFmt);
            csvTitle = AppUtils.useCalories ? "CSVHeaderAverageCalories" : "CSVHeaderAverageEnergyBurn";
            csvWriter.writeText(csvTitle);
            csvWriter.writeFormatted("CSVHeaderAverageSpeedFmt", sTimeFmt);
            csvWriter.writeText("CSVHeaderAveragePace");
            csvWriter.writeText("CSVHeaderAveragePaceSecs");
            csvWriter.writeFormatted("CSVHeaderFastestSpeedFmt", sTimeFmt);
            csvWriter.writeText("CSVHeaderFastestPace");
            csvWriter.writeText("CSVHeaderFastestPaceSecs");
            csvWriter.writeText("CSVHeaderSteps");
            csvWriter.writeText("CSVHeaderMaximumStepCadence");
            csvWriter.writeText("CSVHeaderAverageStepCadence");
            csvWriter.writeText("CSVHeaderMaximumHeartRate");
            csvWriter.writeText("CSVHeaderAverageHeartRate");
            csvWriter.writeText("CSVHeaderMaximumCycleCadence");
            csvWriter.writeText("CSVHeaderAverageCycleCadence");
            csvWriter.writeText("CSVHeaderMaximumPower");
            csvWriter.writeText("CSVHeaderAveragePower");
            csvWriter.writeText("CSVHeaderAdjustedPower");
            csvWriter.writeText("CSVHeaderAveragePowerBalance");
            csvWriter.writeText("CSVHeaderPowerOutput");
            csvWriter.writeText("CSVHeaderPowerVariability");
            csvWriter.writeText("CSVHeaderPeakPower20Sec");
            csvWriter.writeText("CSVHeaderPeakPower1Min");
            csvWriter.writeText("CSVHeaderPeakPower5Min");
            csvWriter.writeText("CSVHeaderPeakPower10Min");
            csvWriter.writeText("CSVHeaderPeakPower20Min");
            csvWriter.writeText("CSVHeaderPeakPower1Hr");
            csvWriter.endRow();

            final RunListBase runs = planTable.getDataSource();
            // The outer index runs from getNextIndex() - 1 down to 0, and the inner index runs
            // upward from 0. Per-run averages divide by runSummary.recordCount, so every summary is
            // expected to have count > 0.
            for (int yearIndex = runs.getNextIndex() - 1; yearIndex >= 0; yearIndex--) {
                final int monthCount = runs.getEndIndex(yearIndex);
                for (int monthIndex = 0; monthIndex < monthCount; monthIndex++) {
                    RunListBase.RunSummary runSummary = runs.findRun(yearIndex, monthIndex);
                    // Example: a totalTime of 7200 over a recordCount of 3 gives an average of
                    // 2400 per record.
                    final double runAverageTime = runSummary.totalTime / runSummary.recordCount;
                    final double runAverageSpeed = AppUtils.calcSpeed(runSummary.totalDistance, runSummary.totalTime);
                    final double runAveragePace = AppUtils.calcPace(runSummary.totalDistance, runSummary.totalTime);
                    double runAveragePaceSecs = AppUtils.convertPace(AppUtils.distanceUnit, runAveragePace);
                    // 359999 seconds is 99:59:59 in h:mm:ss, so any larger pace is written as 0
                    // instead.
                    if (runAveragePaceSecs > 359999) {
                        runAveragePaceSecs = 0;
                    }
                    double fastestPaceSecs = AppUtils.convertPace(AppUtils.distanceUnit, runSummary.minPace);
                    if (fastestPaceSecs > 359999) {
                        fastestPaceSecs = 0;
                    }
                    // calcStepCadence is called only when both stepCount and stepTime are
                    // positive; otherwise cadence stays 0.
                    int cadence = 0;
                    if (runSummary.stepCount > 0 && runSummary.stepTime > 0) {
                        cadence = (int) Math.round(AppUtils.calcStepCadence(runSummary.stepCount, runSummary.stepTime));
                    }
                    // Each of these averages is a sum divided by its paired divisor, truncated to
                    // int, and left at 0 when the divisor is not positive. For example, a
                    // heartRateSum of 9000 over a cadenceSum of 60 gives 150.
                    int averageHeartRate = 0;
                    if (runSummary.cadenceSum > 0) {
                        averageHeartRate = (int) (runSummary.heartRateSum / runSummary.cadenceSum);
                    }
                    int averageCycleCadence = 0;
                    if (runSummary.calorieSum > 0) {
                        averageCycleCadence = (int) (runSummary.energySum / runSummary.calorieSum);
                    }
                    int averagePower = 0;
                    if (runSummary.powerTime > 0) {
                        averagePower = (int) (runSummary.powerSum / runSummary.powerTime);
                    }
                    int adjustedPower = 0;
                    // A fourth-power mean: the sum of fourth powers is divided by its time, then
                    // the fourth root is taken. Example: 3.2e11 over 200 gives 1.6e9, whose fourth
                    // root is 200.
                    if (runSummary.adjustedPowerTime > 0) {
                        double t = runSummary.adjustedPowerFourthPowerSum / runSummary.adjustedPowerTime;
                        adjustedPower = (int) Math.round(Math.pow(t, 0.25));
                    }
                    int runAveragePowerBalance = 0;
                    if (runSummary.powerBalanceTime > 0) {
                        // Rounded rather than truncated, unlike the heart rate and cycle cadence
                        // averages above.
                        runAveragePowerBalance = (int) Math.round(runSummary.powerBalanceSum / runSummary.powerBalanceTime);
                    }
                    // A negative work sum is written as 0.
                    double runPowerOutput = Math.max(runSummary.workSum, 0.0);
                    // Takes the already rounded adjusted power and the truncated average power,
                    // not the raw sums.
                    double powerVariability = AppUtils.calcPowerVariability(adjustedPower, averagePower);
                    // Time-like values are written twice, once through formatTime and once through
                    // formatSeconds, matching the paired header cells.
                    csvWriter.writeField(runSummary.name);
                    csvWriter.writeField(AppUtils.format("%d", runSummary.recordCount));
                    csvWriter.writeField(AppUtils.formatDistance(AppUtils.distanceUnit, runSummary.totalDistance, false, false, true));
                    csvWriter.writeField(AppUtils.formatTime(runSummary.totalTime));
                    csvWriter.writeField(AppUtils.formatSeconds(runSummary.totalTime));
                    csvWriter.writeField(AppUtils.formatElevation(AppUtils.distanceUnit, runSummary.totalAscent, false, true));
                    csvWriter.writeField(AppUtils.formatElevation(AppUtils.distanceUnit, runSummary.totalDescent, false, true));
                    csvWriter.writeField(AppUtils.formatEnergy(runSummary.totalCalories, false));
                    // The per-record averages divide the totals by recordCount inline, as the
                    // average time does above.
                    csvWriter.writeField(AppUtils.formatDistance(AppUtils.distanceUnit, runSummary.totalDistance / runSummary.recordCount, false, false, true));
                    csvWriter.writeField(AppUtils.formatTime(runAverageTime));
                    csvWriter.writeField(AppUtils.formatSeconds(runAverageTime));
                    csvWriter.writeField(AppUtils.formatElevation(AppUtils.distanceUnit, runSummary.totalAscent / runSummary.recordCount, false, true));
                    csvWriter.writeField(AppUtils.formatElevation(AppUtils.distanceUnit, runSummary.totalDescent / runSummary.recordCount, false, true));
                    csvWriter.writeField(AppUtils.formatEnergy(runSummary.totalCalories / runSummary.recordCount, false));
                    csvWriter.writeField(AppUtils.formatSpeed(AppUtils.distanceUnit, runAverageSpeed, false));
                    csvWriter.writeField(AppUtils.formatTime(runAveragePaceSecs));
                    csvWriter.writeField(AppUtils.formatSeconds(runAveragePaceSecs));
                    csvWriter.writeField(AppUtils.formatSpeed(AppUtils.distanceUnit, runSummary.peakValue, false));
                    csvWriter.writeField(AppUtils.formatTime(fastestPaceSecs));
                    csvWriter.writeField(AppUtils.formatSeconds(fastestPaceSecs));
                    // A value that fails its validity check, or a maximum or average that is not
                    // positive, is written as the text 0 instead of being formatted.
                    String runSteps = AppUtils.isValidSteps(runSummary.stepCount) ? AppUtils.formatSteps(runSummary.stepCount, false) : "0";
                    csvWriter.writeField(runSteps);
                    runSteps = AppUtils.isValidStepCadence(runSummary.maxStepRate) ? AppUtils.formatStepCadence(runSummary.maxStepRate, false) : "0";
                    csvWriter.writeField(runSteps);
                    runSteps = AppUtils.isValidStepCadence(cadence) ? AppUtils.formatStepCadence(cadence, false) : "0";
                    csvWriter.writeField(runSteps);
                    runSteps = runSummary.maxHeartRate > 0 ? AppUtils.formatHeartRate(runSummary.maxHeartRate, false) : "0";
                    csvWriter.writeField(runSteps);
                    runSteps = averageHeartRate > 0 ? AppUtils.formatHeartRate(averageHeartRate, false) : "0";
                    csvWriter.writeField(runSteps);
                    runSteps = runSummary.maxCycleCadence > 0 ? AppUtils.formatCycleCadence(runSummary.maxCycleCadence, false) : "0";
                    csvWriter.writeField(runSteps);
                    runSteps = averageCycleCadence > 0 ? AppUtils.formatCycleCadence(averageCycleCadence, false) : "0";
                    csvWriter.writeField(runSteps);
                    // The Maximum Power column is filled from runSummary.maxPower.
                    csvWriter.writeField(AppUtils.formatPower(runSummary.maxPower, false));
                    csvWriter.writeField(AppUtils.formatPower(averagePower, false));
                    csvWriter.writeField(AppUtils.formatPower(adjustedPower, false));
                    csvWriter.writeField(AppUtils.formatPowerBalance(runAveragePowerBalance, false));
                    csvWriter.writeField(AppUtils.formatPowerOutput(runPowerOutput, false));
                    csvWriter.writeField(AppUtils.formatPowerVariability(powerVariability));
                    csvWriter.writeField(AppUtils.formatPower(runSummary.maxLap, false));
                    csvWriter.writeField(AppUtils.formatPower(runSummary.maxTemperature, false));
                    csvWriter.writeField(AppUtils.formatPower(runSummary.maxAltitude, false));
                    csvWriter.writeField(AppUtils.formatPower(runSummary.maxAscentRate, false));
                    csvWriter.writeField(AppUtils.formatPower(runSummary.maxSpeed, false));
                    csvWriter.writeField(AppUtils.formatPower(runSummary.maxLoad, false));
                    csvWriter.endRow();
                }
            }
            csvWriter.close();
        }
        MeterApplication.afterStartup();

        return csvWriter;
    }

    /**
     * Gives Plans.csv, the file name that loadRunData passes to the writer.
     */
    String csvName() {
        return AppUtils.format("Plans.%s", "csv");
    }

    @Override
    String getRunName() {
        return AppUtils.format("%s %s", AppUtils.getAppName(), AppUtils.localize("Plans"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the export menu gets added.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        addExportMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every new view gets a new adapter, which replaces planTable.
        planTable = new ActivitySummaryAdapter(requireContext());
        return planTable.getView();
    }
}
