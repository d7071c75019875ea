/*
 * Exports the activities list to a CSV file. onCreateView builds the presenter that supplies the
 * run summaries, and the lifecycle hooks pass each state change on to it. loadRunData then writes
 * one header row followed by one row per run summary. The presenter field is assigned only in
 * onCreateView, so every hook and the export need the view to have been created first.
 */
package com.lanteza.meter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

// Activities list fragment with CSV export.
public final class CsvExportFragment extends RunAnalysisFragment {
    /**
     * Assigned only in onCreateView and null before it. markResumed, markPaused,
     * updateCreatedState, onPreDestroy and loadRunData all dereference it.
     */
    private StatsListAdapter contentPresenter;

    // Called on start.
    @Override
    void markResumed() {
        super.markResumed();
        // The superclass hook runs first, then the presenter is started; markPaused,
        // updateCreatedState and onPreDestroy below use the same order.
        contentPresenter.onStart();
    }

    // Called on stop.
    @Override
    void markPaused() {
        super.markPaused();
        contentPresenter.onStop();
    }

    // Called after creation.
    @Override
    void updateCreatedState() {
        super.updateCreatedState();
        contentPresenter.onEnter();
    }

    // Called on exit.
    @Override
    void onPreDestroy() {
        super.onPreDestroy();
        contentPresenter.onExit();
    }

    // Create CSV writer.
    @Override
    CsvWriter loadRunData(boolean compress, boolean external) {
        // beforeStartup and afterStartup bracket the whole export. afterStartup runs whether or
        // not a file was opened, but an exception thrown while writing would skip it.
        MeterApplication.beforeStartup();
        String fileName = getFileName();
        CsvWriter writer = new CsvWriter(fileName, external);
        writer.setCompress(compress);
        // When the writer has no file, nothing is written or closed, and the writer is still
        // returned to the caller.
        if (writer.getFile() != null) {
            // These three unit formats come from the current distance unit and are used only in
            // the header labels; the data cells format with AppUtils.distanceUnit directly.
            String distanceFormat = AppUtils.distanceUnitFormat(AppUtils.distanceUnit);
            String speedFormat = AppUtils.speedUnitFormat(AppUtils.distanceUnit);
            String altitudeFormat = AppUtils.ascentUnitFormat(AppUtils.distanceUnit);
            // The header row is written in full and ended before any run data is written.
            writer.writeText("CSVHeaderActivity");
            writer.writeText("CSVHeaderCount");
            writer.writeFormatted("CSVHeaderDistanceFmt", distanceFormat);
            ActivityTypeInfo defaults = ActivityTypeInfo.forType(ActivityTypeInfo.getDefaultType());
            // The time label is localized for the default activity type. It serves both as its own
            // header cell and as the argument of the seconds header that follows.
            String timeLabel = defaults.localize("%sTime");
            writer.writeText(timeLabel);
            writer.writeFormatted("CSVHeaderSecsFmt", timeLabel);
            writer.writeFormatted("CSVHeaderAscentFmt", altitudeFormat);
            writer.writeFormatted("CSVHeaderDescentFmt", altitudeFormat);
            // useCalories selects which header label is written for this column; the same switch
            // is used for the average column below.
            writer.writeText(AppUtils.useCalories ? "CSVHeaderCalories" : "CSVHeaderEnergyBurn");
            writer.writeFormatted("CSVHeaderAverageDistanceFmt", distanceFormat);
            String averageTimeLabel = defaults.localize("Average%sTime");
            writer.writeText(averageTimeLabel);
            writer.writeFormatted("CSVHeaderSecsFmt", averageTimeLabel);
            writer.writeFormatted("CSVHeaderAverageAscentFmt", altitudeFormat);
            writer.writeFormatted("CSVHeaderAverageDescentFmt", altitudeFormat);
            writer.writeText(AppUtils.useCalories ? "CSVHeaderAverageCalories" : "CSVHeaderAverageEnergyBurn");
            writer.writeFormatted("CSVHeaderAverageSpeedFmt", speedFormat);
            writer.writeText("CSVHeaderAveragePace");
            writer.writeText("CSVHeaderAveragePaceSecs");
            writer.writeFormatted("CSVHeaderFastestSpeedFmt", speedFormat);
            writer.writeText("CSVHeaderFastestPace");
            writer.writeText("CSVHeaderFastestPaceSecs");
            writer.writeText("CSVHeaderSteps");
            writer.writeText("CSVHeaderMaximumStepCadence");
            writer.writeText("CSVHeaderAverageStepCadence");
            writer.writeText("CSVHeaderMaximumHeartRate");
            writer.writeText("CSVHeaderAverageHeartRate");
            writer.writeText("CSVHeaderMaximumCycleCadence");
            writer.writeText("CSVHeaderAverageCycleCadence");
            writer.writeText("CSVHeaderMaximumPower");
            writer.writeText("CSVHeaderAveragePower");
            writer.writeText("CSVHeaderAdjustedPower");
            writer.writeText("CSVHeaderAveragePowerBalance");
            writer.writeText("CSVHeaderPowerOutput");
            writer.writeText("CSVHeaderPowerVariability");
            writer.writeText("CSVHeaderPeakPower20Sec");
            writer.writeText("CSVHeaderPeakPower1Min");
            writer.writeText("CSVHeaderPeakPower5Min");
            writer.writeText("CSVHeaderPeakPower10Min");
            writer.writeText("CSVHeaderPeakPower20Min");
            writer.writeText("CSVHeaderPeakPower1Hr");
            writer.endRow();
            // All rows come from the presenter's data source, so the export reflects what the
            // presenter currently holds.
            RunListBase dataSource = contentPresenter.getDataSource();

            // Groups are walked from getNextIndex() - 1 down to 0, so they appear in reverse index
            // order. Within each group, records go from 0 up to getEndIndex.
            for (int typeIndex = dataSource.getNextIndex() - 1; typeIndex >= 0; typeIndex--) {
                int count = dataSource.getEndIndex(typeIndex);

                for (int recordIndex = 0; recordIndex < count; recordIndex++) {
                    RunListBase.RunSummary run = dataSource.findRun(typeIndex, recordIndex);
                    double elapsedTime = run.totalTime;
                    // Per-record averages divide the totals by recordCount; for example, a
                    // totalTime of 3600 over a recordCount of 4 gives 900.
                    double avgPaceTime = elapsedTime / run.recordCount;
                    double averageSpeed = AppUtils.computeSpeed(run.totalDistance, elapsedTime);
                    double averagePace = AppUtils.computeAvgPace(run.totalDistance, run.totalTime);
                    double averagePaceSeconds = AppUtils.convertPace(AppUtils.distanceUnit, averagePace);

                    // 359999 seconds is 99:59:59. A pace longer than that is written as zero, and
                    // the fastest pace below is treated the same way.
                    if (averagePaceSeconds > 359999.0) {
                        averagePaceSeconds = 0.0;
                    }

                    double fastestPaceSeconds = AppUtils.convertPace(AppUtils.distanceUnit, run.minPace);
                    if (fastestPaceSeconds > 359999.0) {
                        fastestPaceSeconds = 0.0;
                    }

                    int stepRate = 0;
                    // The step rate is computed only when both the step count and the step time
                    // are positive; otherwise it stays 0.
                    if (run.stepCount > 0 && run.stepTime > 0.0) {
                        stepRate = AppUtils.computeStepRate(run.stepCount, run.stepTime);
                    }

                    int avgHeartRate = 0;
                    // Each average below stays 0 unless its divisor is positive, and the casts
                    // truncate. For example, a powerSum of 36000 over a powerTime of 180 gives a
                    // power of 200.
                    if (run.cadenceSum > 0.0) {
                        avgHeartRate = (int) (run.heartRateSum / run.cadenceSum);
                    }

                    int avgStepCadence = 0;
                    if (run.calorieSum > 0.0) {
                        avgStepCadence = (int) (run.energySum / run.calorieSum);
                    }

                    int power = 0;
                    if (run.powerTime > 0.0) {
                        power = (int) (run.powerSum / run.powerTime);
                    }

                    int intensity = 0;
                    if (run.adjustedPowerTime > 0.0) {
                        // Fourth root of the mean. An adjustedPowerFourthPowerSum/adjustedPowerTime of 160000 gives 20.
                        intensity = (int) Math.round(Math.pow(run.adjustedPowerFourthPowerSum / run.adjustedPowerTime, 0.25));
                    }

                    int variability = 0;
                    if (run.powerBalanceTime > 0.0) {
                        // This value is rounded rather than truncated, so 49.6 becomes 50.
                        variability = (int) Math.round(run.powerBalanceSum / run.powerBalanceTime);
                    }

                    // A negative workSum is clamped to 0 before it is formatted.
                    double powerOutput = Math.max(run.workSum, 0.0);
                    // This uses the intensity and power computed above, so those steps must run
                    // first.
                    double powerFactor = AppUtils.computeVariability(intensity, power);

                    // Data cells start here. Each call writes the next cell of the current row, in
                    // the order shown.
                    writer.writeText(run.getStartLinked().getName());
                    writer.writeText(AppUtils.formatString("%d", run.recordCount));
                    writer.writeText(AppUtils.formatDistance(AppUtils.distanceUnit, run.totalDistance, false, false, true));
                    writer.writeText(AppUtils.formatTime(run.totalTime));
                    writer.writeText(AppUtils.formatSeconds(run.totalTime));
                    writer.writeText(AppUtils.formatAltitude(AppUtils.distanceUnit, run.totalAscent, false, true));
                    writer.writeText(AppUtils.formatAltitude(AppUtils.distanceUnit, run.totalDescent, false, true));
                    writer.writeText(AppUtils.formatPercent(run.totalCalories, false));
                    writer.writeText(AppUtils.formatDistance(AppUtils.distanceUnit, run.totalDistance / run.recordCount, false, false, true));
                    writer.writeText(AppUtils.formatTime(avgPaceTime));
                    writer.writeText(AppUtils.formatSeconds(avgPaceTime));
                    writer.writeText(AppUtils.formatAltitude(AppUtils.distanceUnit, run.totalAscent / run.recordCount, false, true));
                    writer.writeText(AppUtils.formatAltitude(AppUtils.distanceUnit, run.totalDescent / run.recordCount, false, true));
                    writer.writeText(AppUtils.formatPercent(run.totalCalories / run.recordCount, false));
                    writer.writeText(AppUtils.formatSpeed(AppUtils.distanceUnit, averageSpeed, false));
                    writer.writeText(AppUtils.formatTime(averagePaceSeconds));
                    writer.writeText(AppUtils.formatSeconds(averagePaceSeconds));
                    writer.writeText(AppUtils.formatSpeed(AppUtils.distanceUnit, run.peakValue, false));
                    writer.writeText(AppUtils.formatTime(fastestPaceSeconds));
                    writer.writeText(AppUtils.formatSeconds(fastestPaceSeconds));
                    // Sensor-derived cells fall back to the literal "0" when their value fails its
                    // validity check or is not positive.
                    writer.writeText(AppUtils.isHeartRateValid(run.stepCount) ? AppUtils.formatHeartRate(run.stepCount, false) : "0");
                    writer.writeText(AppUtils.isCadenceValid(run.maxStepRate) ? AppUtils.formatCadence(run.maxStepRate, false) : "0");
                    writer.writeText(AppUtils.isCadenceValid(stepRate) ? AppUtils.formatCadence(stepRate, false) : "0");
                    writer.writeText(run.maxHeartRate > 0 ? AppUtils.formatCycleCadence(run.maxHeartRate, false) : "0");
                    writer.writeText(avgHeartRate > 0 ? AppUtils.formatCycleCadence(avgHeartRate, false) : "0");
                    writer.writeText(run.maxCycleCadence > 0 ? AppUtils.formatStepCadence(run.maxCycleCadence, false) : "0");
                    writer.writeText(avgStepCadence > 0 ? AppUtils.formatStepCadence(avgStepCadence, false) : "0");
                    writer.writeText(AppUtils.formatInt(run.maxPower, false));
                    writer.writeText(AppUtils.formatInt(power, false));
                    writer.writeText(AppUtils.formatInt(intensity, false));
                    writer.writeText(AppUtils.formatVariability(variability, false));
                    writer.writeText(AppUtils.formatDecimal(powerOutput, false));
                    writer.writeText(AppUtils.formatFloat(powerFactor));
                    writer.writeText(AppUtils.formatInt(run.maxLap, false));
                    writer.writeText(AppUtils.formatInt(run.maxTemperature, false));
                    writer.writeText(AppUtils.formatInt(run.maxAltitude, false));
                    writer.writeText(AppUtils.formatInt(run.maxAscentRate, false));
                    writer.writeText(AppUtils.formatInt(run.maxSpeed, false));
                    writer.writeText(AppUtils.formatInt(run.maxLoad, false));
                    // Ending the row once per record keeps each run summary on its own line.
                    writer.endRow();
                }
            }

            // The writer is closed only after every group has been written, and only inside the
            // file check.
            writer.close();
        }

        MeterApplication.afterStartup();
        return writer;
    }

    // Generate filename.
    String getFileName() {
        // The name is built from the fixed base and the csv extension.
        return AppUtils.formatString("Activities.%s", "csv");
    }

    // Generate label.
    @Override
    String getRunName() {
        // The label combines the current unit label with the localized activities tab name.
        return AppUtils.formatString("%s %s", AppUtils.getUnitLabel(), AppUtils.getString("TabActivities"));
    }

    // Create fragment.
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Without this, onCreateOptionsMenu is not called and the export entry never appears.
        setHasOptionsMenu(true);
    }

    // Create options menu.
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only the export entry is added; the superclass menu method is not called.
        addExportMenu(menu);
    }

    // Create view.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity id is read from the fragment arguments and is 0 when the arguments do not
        // contain it.
        CsvExportArgs args = new CsvExportArgs(getArguments());
        // The presenter is a CalendarSummaryProvider bound to that activity id, and its view
        // becomes the fragment's view.
        contentPresenter = new CalendarSummaryProvider(getContext(), args.getActivityId());
        return contentPresenter.getView();
    }

    // Argument bundle.
    static final class CsvExportArgs extends LifecycleFragment.ModalArguments {
        /**
         * This builds fresh arguments, which are filled through setActivityId.
         */
        CsvExportArgs() {
        }

        // Get activity id.
        int getActivityId() {
            // The value is stored under key("activityID"), the same key setActivityId writes; it
            // defaults to 0 when absent.
            return arguments.getInt(key("activityID"), 0);
        }

        // Set activity id.
        void setActivityId(int id) {
            arguments.putInt(key("activityID"), id);
        }

        /**
         * This wraps an existing bundle, which is how onCreateView reads the arguments back.
         */
        CsvExportArgs(Bundle bundle) {
            super(bundle);
        }
    }
}
