/*
 * Exports the summary list shown by this fragment as a CSV file: a header row, then one row per
 * summary with totals, per-record averages, pace, step, heart-rate, cadence and power figures.
 * onCreateView creates the CalendarDayAdapter that supplies both the view and the data source, so
 * export and the lifecycle forwards depend on it having run. Export is bracketed by
 * MeterApplication.beforeStartup and afterStartup, and the writer is returned whether or not its
 * file could be opened.
 */
package com.lanteza.meter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public final class ShoesCsvFragment extends RunAnalysisFragment
{
    //# - - - - - - - - - - - - - - - - - - - - - - - - - - -# Private Variables #
    private StatsListAdapter presenter;
//# = = = = = = = = = = = = = = = = = = = = = = = = = = = = # Instance Methods #
    @Override CsvWriter loadRunData(boolean compress, boolean external)
    {
        MeterApplication.beforeStartup();
        String filePath = this.getFileName();
        CsvWriter csvwriter = new CsvWriter(filePath, external);
        csvwriter.setCompress(compress);
        // Headers and rows are written only when the writer has a file; afterStartup still runs
        // and the writer is returned in either case.
        if(csvwriter.getFile() != null)
        {
            // All distance, speed and elevation columns use this one unit system code, so header
            // units and row values agree.
            int unitSystem = AppUtils.distanceUnit.getCode();
            String distanceUnit = AppUtils.getDistanceUnit(unitSystem);
            String speedUnit = AppUtils.getSpeedUnit(unitSystem);
            String elevationUnit = AppUtils.getElevationUnit(unitSystem);

            // Headers
            csvwriter.writeText("ShoesSng");
            csvwriter.writeFormatted("CSVHeaderTotalDistanceFmt", distanceUnit);
            csvwriter.writeText("CSVHeaderCount");
            csvwriter.writeFormatted("CSVHeaderDistanceFmt", distanceUnit);
            ActivityTypeInfo defaultTypeInfo = ActivityTypeInfo.forType(ActivityTypeInfo.getDefaultType());
            // The time header comes from the default activity type's localisation and is used both
            // as a plain column and, through CSVHeaderSecsFmt, as the heading of the seconds
            // column that follows.
            String timeHeaderFmt = defaultTypeInfo.localize("%sTime");
            csvwriter.writeField(timeHeaderFmt);
            csvwriter.writeFormatted("CSVHeaderSecsFmt", timeHeaderFmt);
            csvwriter.writeFormatted("CSVHeaderAscentFmt", elevationUnit);
            csvwriter.writeFormatted("CSVHeaderDescentFmt", elevationUnit);
            csvwriter.writeText(AppUtils.useCalories ? "CSVHeaderCalories" : "CSVHeaderEnergyBurn");
            csvwriter.writeFormatted("CSVHeaderAverageDistanceFmt", distanceUnit);
            timeHeaderFmt = defaultTypeInfo.localize("Average%sTime");
            csvwriter.writeField(timeHeaderFmt);
            csvwriter.writeFormatted("CSVHeaderSecsFmt", timeHeaderFmt);
            csvwriter.writeFormatted("CSVHeaderAverageAscentFmt", elevationUnit);
            csvwriter.writeFormatted("CSVHeaderAverageDescentFmt", elevationUnit);
            String calorieHeader = AppUtils.useCalories ? "CSVHeaderAverageCalories" : "CSVHeaderAverageEnergyBurn";
            csvwriter.writeText(calorieHeader);
            csvwriter.writeFormatted("CSVHeaderAverageSpeedFmt", speedUnit);
            csvwriter.writeText("CSVHeaderAveragePace");
            csvwriter.writeText("CSVHeaderAveragePaceSecs");
            csvwriter.writeFormatted("CSVHeaderFastestSpeedFmt", speedUnit);
            csvwriter.writeText("CSVHeaderFastestPace");
            csvwriter.writeText("CSVHeaderFastestPaceSecs");
            csvwriter.writeText("CSVHeaderSteps");
            csvwriter.writeText("CSVHeaderMaximumStepCadence");
            csvwriter.writeText("CSVHeaderAverageStepCadence");
            csvwriter.writeText("CSVHeaderMaximumHeartRate");
            csvwriter.writeText("CSVHeaderAverageHeartRate");
            csvwriter.writeText("CSVHeaderMaximumCycleCadence");
            csvwriter.writeText("CSVHeaderAverageCycleCadence");
            csvwriter.writeText("CSVHeaderMaximumPower");
            csvwriter.writeText("CSVHeaderAveragePower");
            csvwriter.writeText("CSVHeaderAdjustedPower");
            csvwriter.writeText("CSVHeaderAveragePowerBalance");
            csvwriter.writeText("CSVHeaderPowerOutput");
            csvwriter.writeText("CSVHeaderPowerVariability");
            csvwriter.writeText("CSVHeaderPeakPower20Sec");
            csvwriter.writeText("CSVHeaderPeakPower1Min");
            csvwriter.writeText("CSVHeaderPeakPower5Min");
            csvwriter.writeText("CSVHeaderPeakPower10Min");
            csvwriter.writeText("CSVHeaderPeakPower20Min");
            csvwriter.writeText("CSVHeaderPeakPower1Hr");
            csvwriter.endRow();

            // Rows
            int rowIndex, sectionIndex;
            double avgDuration;
            double avgSpeed;
            double timeFromPace;
            double recordAvgPace;
            int stepColVal;
            int heartRateVal;
            int cycleCadenceVal;
            int powerAvgVal;
            int powerNpVal;
            int powerBalanceVal;
            double decouplingVal;
            double varIndexVal;

            RunListBase source = this.presenter.getDataSource();
            int sectionCount = source.getNextIndex();
            // Sections are walked from the last index down to 0, and rows within each section from
            // 0 up to its end index.
            for(sectionIndex = sectionCount - 1; sectionIndex >= 0; sectionIndex--)
            {
                int endIndex = source.getEndIndex(sectionIndex);
                for(rowIndex = 0; rowIndex < endIndex; rowIndex++)
                {
                    RunListBase.RunSummary runInfo = source.findRun(sectionIndex, rowIndex);
                    // Averages divide by recordCount; with double arithmetic a zero count would
                    // give NaN or Infinity rather than an exception.
                    avgDuration = (runInfo.totalTime / (double)runInfo.recordCount);
                    avgSpeed = AppUtils.computeSpeed(runInfo.totalDistance, runInfo.totalTime);
                    recordAvgPace = AppUtils.computePace(runInfo.totalDistance, runInfo.totalTime);
                    timeFromPace = AppUtils.toSeconds(unitSystem, recordAvgPace);
                    // Pace values converted to seconds that exceed 359999 are written as 0.
                    if(timeFromPace > 359999)
                    {
                        timeFromPace = 0;
                    }
                    double actualPace = AppUtils.toSeconds(unitSystem, runInfo.minPace);
                    if(actualPace > 359999)
                    {
                        actualPace = 0;
                    }
                    // Average cadence needs both a positive step count and a positive step time;
                    // otherwise 0 is used.
                    stepColVal = ((runInfo.stepCount > 0 && runInfo.stepTime > 0) ?
                        AppUtils.computeStepRate(runInfo.stepCount, runInfo.stepTime) : 0); // average step cadence
                    heartRateVal = ((runInfo.cadenceSum > 0) ? (int)(runInfo.heartRateSum / runInfo.cadenceSum) : 0); // average heart rate
                    cycleCadenceVal = ((runInfo.calorieSum > 0) ? (int)(runInfo.energySum / runInfo.calorieSum) : 0); // average cycle cadence
                    powerAvgVal = ((runInfo.powerTime > 0) ? (int)(runInfo.powerSum / runInfo.powerTime) : 0); // average power
                    // Adjusted power is the rounded fourth root of the time-weighted mean of
                    // fourth powers; for example, a sum of 1.6e11 over 1000 gives 1.6e8, whose
                    // fourth root 112.47 rounds to 112.
                    powerNpVal = ((runInfo.adjustedPowerTime > 0) ? (int)Math.round(Math.pow(runInfo.adjustedPowerFourthPowerSum / runInfo.adjustedPowerTime, 0.25)) : 0); // adjusted power
                    powerBalanceVal = ((runInfo.powerBalanceTime > 0) ? (int)Math.round(runInfo.powerBalanceSum / runInfo.powerBalanceTime) : 0); // power balance
                    // Negative work sums are written as 0.
                    decouplingVal = Math.max(runInfo.workSum, 0);
                    varIndexVal = AppUtils.computePowerIndex(powerNpVal, powerAvgVal); // power variablity
                    // Fields are written in the same order as the header cells, 40 per row, with
                    // each time value written once through formatDuration and once through
                    // formatDurationHms to fill the paired columns.
                    csvwriter.writeField(runInfo.notes);
                    // The total-distance column adds initialDistance and totalDistance, while the next
                    // distance column uses totalDistance alone.
                    csvwriter.writeField(AppUtils.getDistanceText(unitSystem, runInfo.initialDistance + runInfo.totalDistance, false, false, true));
                    csvwriter.writeField(AppUtils.format("%d", runInfo.recordCount));
                    csvwriter.writeField(AppUtils.getDistanceText(unitSystem, runInfo.totalDistance, false, false, true));
                    csvwriter.writeField(AppUtils.formatDuration(runInfo.totalTime));
                    csvwriter.writeField(AppUtils.formatDurationHms(runInfo.totalTime));
                    csvwriter.writeField(AppUtils.formatElevation(unitSystem, runInfo.totalAscent, false, true));
                    csvwriter.writeField(AppUtils.formatElevation(unitSystem, runInfo.totalDescent, false, true));
                    csvwriter.writeField(AppUtils.formatValue(runInfo.totalCalories, false));
                    csvwriter.writeField(AppUtils.getDistanceText(unitSystem, runInfo.totalDistance / (double)runInfo.recordCount, false, false, true)); // avg distance
                    csvwriter.writeField(AppUtils.formatDuration(avgDuration));
                    csvwriter.writeField(AppUtils.formatDurationHms(avgDuration));
                    csvwriter.writeField(AppUtils.formatElevation(unitSystem, (runInfo.totalAscent / (double)runInfo.recordCount), false, true));
                    csvwriter.writeField(AppUtils.formatElevation(unitSystem, (runInfo.totalDescent / (double)runInfo.recordCount), false, true));
                    csvwriter.writeField(AppUtils.formatValue(runInfo.totalCalories / (double)runInfo.recordCount, false)); // avg calorie sum
                    csvwriter.writeField(AppUtils.formatSpeed(unitSystem, avgSpeed, false));
                    csvwriter.writeField(AppUtils.formatDuration(timeFromPace));
                    csvwriter.writeField(AppUtils.formatDurationHms(timeFromPace));
                    // The fastest-speed column takes peakValue, and the two fastest-pace columns
                    // take minPace converted to seconds and clamped above.
                    csvwriter.writeField(AppUtils.formatSpeed(unitSystem, runInfo.peakValue, false));
                    csvwriter.writeField(AppUtils.formatDuration(actualPace));
                    csvwriter.writeField(AppUtils.formatDurationHms(actualPace));
                    // Step, cadence and heart-rate cells write the literal 0 when their value
                    // fails the validity or positivity check, instead of formatting it.
                    csvwriter.writeField(AppUtils.isPositive(runInfo.stepCount) ? AppUtils.formatSteps(runInfo.stepCount, false) : "0"); // step count
                    csvwriter.writeField(AppUtils.isValidStepCount(runInfo.maxStepRate) ? AppUtils.formatStepCount(runInfo.maxStepRate, false) : "0"); // max step cadence
                    csvwriter.writeField(AppUtils.isValidStepCount(stepColVal) ? AppUtils.formatStepCount(stepColVal, false) : "0");
                    csvwriter.writeField(runInfo.maxHeartRate > 0 ? AppUtils.formatWhole(runInfo.maxHeartRate, false) : "0");
                    csvwriter.writeField(heartRateVal > 0 ? AppUtils.formatWhole(heartRateVal, false) : "0");
                    csvwriter.writeField(runInfo.maxCycleCadence > 0 ? AppUtils.formatCount(runInfo.maxCycleCadence, false) : "0");
                    csvwriter.writeField(cycleCadenceVal > 0 ? AppUtils.formatCount(cycleCadenceVal, false) : "0");
                    csvwriter.writeField(AppUtils.formatNumber(runInfo.maxPower, false));
                    csvwriter.writeField(AppUtils.formatNumber(powerAvgVal, false));
                    csvwriter.writeField(AppUtils.formatNumber(powerNpVal, false));
                    csvwriter.writeField(AppUtils.formatRate(powerBalanceVal, false));
                    csvwriter.writeField(AppUtils.formatDecimal(decouplingVal, false));
                    csvwriter.writeField(AppUtils.formatIndex(varIndexVal));
                    csvwriter.writeField(AppUtils.formatNumber(runInfo.maxLap, false));
                    csvwriter.writeField(AppUtils.formatNumber(runInfo.maxTemperature, false));
                    csvwriter.writeField(AppUtils.formatNumber(runInfo.maxAltitude, false));
                    csvwriter.writeField(AppUtils.formatNumber(runInfo.maxAscentRate, false));
                    csvwriter.writeField(AppUtils.formatNumber(runInfo.maxSpeed, false));
                    csvwriter.writeField(AppUtils.formatNumber(runInfo.maxLoad, false));
                    csvwriter.endRow();
                }
            }
            // The writer is closed once, after every section has been written.
            csvwriter.close();
        }
        MeterApplication.afterStartup();
        return csvwriter;
    }

    String getFileName()
    {
        // The export file name is always Shoes.csv.
        return AppUtils.format("Shoes.%s", "csv");
    }

    @Override String getRunName()
    {
        return AppUtils.format("%s %s", AppUtils.getAppName(), AppUtils.getString("ShoesPlu"));
    }

    /**
     * Each lifecycle callback runs the base handling first and then forwards to the presenter,
     * which exists only after onCreateView.
     */
    @Override public void onPause()
    {
        super.onPause();
        this.presenter.onPause();
    }

    @Override public void onResume()
    {
        super.onResume();
        this.presenter.onResume();
    }

    @Override public void onStop()
    {
        super.onStop();
        this.presenter.onStop();
    }

    @Override public void onDestroyView()
    {
        super.onDestroyView();
        this.presenter.onDestroyView();
    }

    //# - - - - - - - - - - - - - - - - - - - - # Override Methods #
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Enables the options menu so that onCreateOptionsMenu is called to add the export entry.
        this.setHasOptionsMenu(true);
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        this.addExportMenu(menu);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        // A new adapter replaces any previous one each time the view is created, and its view
        // becomes the fragment's content.
        this.presenter = new CalendarDayAdapter(this.requireContext());
        return this.presenter.getView();
    }
}
