/*
 * Exports route statistics as a CSV file from a fragment whose view comes from a RunStatsProvider
 * built for the route id in its arguments. onCreateView has to run before the lifecycle hooks and
 * loadRunData, since they all use the routeView field it sets. loadRunData writes one localized
 * header row, then walks the provider's data source group by group, writing one row per run
 * summary with totals, per-record averages, pace, cadence, heart-rate and power figures, and
 * closes the file. RouteArguments stores the route id in the fragment's argument bundle.
 */
package com.lanteza.meter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public final class RouteCsvFragment extends RunAnalysisFragment
{
    /**
     * Null until onCreateView runs; the hooks below and loadRunData use it without a null check.
     */
    private StatsListAdapter routeView;

    @Override
    void markResumed()
    {
        super.markResumed();
        routeView.pauseUpdates();
    }

    @Override
    void markPaused()
    {
        super.markPaused();
        routeView.resumeUpdates();
    }

    @Override
    void updateCreatedState()
    {
        super.updateCreatedState();
        routeView.stopUpdates();
    }

    @Override
    void onPreDestroy()
    {
        super.onPreDestroy();
        // The provider is released after the base pre-destroy work and is not replaced here.
        routeView.release();
    }

    // RunAnalysisFragment override

    @Override
    CsvWriter loadRunData(boolean compress, boolean external)
    {
        // beforeStartup and afterStartup bracket the export, and afterStartup also runs when no
        // file was created, since it sits outside the null check.
        MeterApplication.beforeStartup();
        CsvWriter csv = new CsvWriter(getRouteFileName(), external);
        csv.setCompress(compress);
        // A null file means no output could be opened; the writer is then returned with no rows
        // written and without close being called.
        if (csv.getFile() != null) {
            // Units come once from AppUtils.distanceUnit and are reused for every header and data
            // cell below.
            String dunit = AppUtils.getDistanceUnit(AppUtils.distanceUnit.getCode());
            String sunit = AppUtils.speedUnit(AppUtils.distanceUnit);
            String eunit = AppUtils.elevationUnit(AppUtils.distanceUnit);
            csv.writeText("CSVHeaderRoute");
            csv.writeText("CSVHeaderCount");
            csv.writeFormatted("CSVHeaderDistanceFmt", dunit);
            // The time and average-time headers come from the default activity type and are each
            // written twice, once as-is and once wrapped in CSVHeaderSecsFmt, matching the
            // duration and seconds cells in each row.
            ActivityTypeInfo activity = ActivityTypeInfo.forType(ActivityTypeInfo.getDefaultType());
            String rep = activity.localize("%sTime");
            csv.writeField(rep);
            csv.writeFormatted("CSVHeaderSecsFmt", rep);
            csv.writeFormatted("CSVHeaderAscentFmt", eunit);
            csv.writeFormatted("CSVHeaderDescentFmt", eunit);
            csv.writeText(AppUtils.useCalories ? "CSVHeaderCalories" : "CSVHeaderEnergyBurn");
            csv.writeFormatted("CSVHeaderAverageDistanceFmt", dunit);
            rep = activity.localize("Average%sTime");
            csv.writeField(rep);
            csv.writeFormatted("CSVHeaderSecsFmt", rep);
            csv.writeFormatted("CSVHeaderAverageAscentFmt", eunit);
            csv.writeFormatted("CSVHeaderAverageDescentFmt", eunit);
            csv.writeText(AppUtils.useCalories ? "CSVHeaderAverageCalories" : "CSVHeaderAverageEnergyBurn");
            csv.writeFormatted("CSVHeaderAverageSpeedFmt", sunit);
            csv.writeText("CSVHeaderAveragePace");
            csv.writeText("CSVHeaderAveragePaceSecs");
            csv.writeFormatted("CSVHeaderFastestSpeedFmt", sunit);
            csv.writeText("CSVHeaderFastestPace");
            csv.writeText("CSVHeaderFastestPaceSecs");
            csv.writeText("CSVHeaderSteps");
            csv.writeText("CSVHeaderMaximumStepCadence");
            csv.writeText("CSVHeaderAverageStepCadence");
            csv.writeText("CSVHeaderMaximumHeartRate");
            csv.writeText("CSVHeaderAverageHeartRate");
            csv.writeText("CSVHeaderMaximumCycleCadence");
            csv.writeText("CSVHeaderAverageCycleCadence");
            csv.writeText("CSVHeaderMaximumPower");
            csv.writeText("CSVHeaderAveragePower");
            csv.writeText("CSVHeaderAdjustedPower");
            csv.writeText("CSVHeaderAveragePowerBalance");
            csv.writeText("CSVHeaderPowerOutput");
            csv.writeText("CSVHeaderPowerVariability");
            csv.writeText("CSVHeaderPeakPower20Sec");
            csv.writeText("CSVHeaderPeakPower1Min");
            csv.writeText("CSVHeaderPeakPower5Min");
            csv.writeText("CSVHeaderPeakPower10Min");
            csv.writeText("CSVHeaderPeakPower20Min");
            csv.writeText("CSVHeaderPeakPower1Hr");
            csv.endRow();
            RunListBase runs = this.routeView.getDataSource();
            // Groups run from getNextIndex() - 1 down to 0, so with getNextIndex() of 3 the order
            // is 2, 1, 0; within a group runs go from 0 to getEndIndex(y) - 1.
            for (int y = runs.getNextIndex() - 1; y >= 0; --y) {
                int run, count = runs.getEndIndex(y);
                for (run = 0; run < count; ++run) {
                    RunListBase.RunSummary summary = runs.findRun(y, run);
                    // recordCount divides this and the later per-record averages; a totalTime of
                    // 3600 over 4 records gives 900.
                    double meanInterval = summary.totalTime / summary.recordCount;
                    double meanSpeed = AppUtils.averageSpeedOf(summary.totalDistance, summary.totalTime);
                    double meanPace = AppUtils.paceOf(summary.totalDistance, summary.totalTime);
                    double pace = AppUtils.convertPace(AppUtils.distanceUnit, meanPace);
                    // beyond 99:59:59
                    if (pace > 359999.0) {
                        // An over-long pace is exported as 0, so 360000 seconds becomes 0 rather
                        // than a duration.
                        pace = 0;
                    }
                    // The same cap applies to the fastest pace, which is taken from minPace.
                    double high = AppUtils.convertPace(AppUtils.distanceUnit, summary.minPace);
                    if (high > 359999.0) {
                        high = 0;
                    }
                    // Each derived value falls back to 0 when its divisor or input is not
                    // positive, so runs without step, cadence or power data write zeros instead of
                    // dividing by zero.
                    int steps = summary.stepCount > 0 && summary.stepTime > 0 ? AppUtils.estimateCalories(summary.stepCount, summary.stepTime) : 0;
                    int stepRate = summary.cadenceSum > 0 ? (int)(summary.heartRateSum / summary.cadenceSum) : 0;
                    int calorieRate = summary.calorieSum > 0 ? (int)(summary.energySum / summary.calorieSum) : 0;
                    // Average power is powerSum over powerTime, truncated by the int cast; 9000
                    // over 60 gives 150.
                    int power = summary.powerTime > 0 ? (int)(summary.powerSum / summary.powerTime) : 0;
                    // This is the fourth root of adjustedPowerFourthPowerSum/adjustedPowerTime, rounded; a ratio of 160000
                    // gives 20.
                    int adjustedPower = summary.adjustedPowerTime > 0 ? (int)Math.round(Math.pow(summary.adjustedPowerFourthPowerSum / summary.adjustedPowerTime, 0.25)) : 0;
                    // Balance is rounded rather than truncated, so a ratio of 49.6 exports as 50.
                    int powerBalance = summary.powerBalanceTime > 0 ? (int)Math.round(summary.powerBalanceSum / summary.powerBalanceTime) : 0;
                    // A negative work sum is clamped to 0 before formatting.
                    double powerOutput = Math.max(summary.workSum, 0);
                    double powerVariability = AppUtils.combineRates(adjustedPower, power);
                    csv.writeField(summary.name);
                    csv.writeField(AppUtils.format("%d", summary.recordCount));
                    csv.writeField(AppUtils.formatDistance(AppUtils.distanceUnit, summary.totalDistance, false, false, true));
                    csv.writeField(AppUtils.formatDuration(summary.totalTime));
                    csv.writeField(AppUtils.formatSeconds(summary.totalTime));
                    csv.writeField(AppUtils.formatAltitude(AppUtils.distanceUnit, summary.totalAscent, false, true));
                    csv.writeField(AppUtils.formatAltitude(AppUtils.distanceUnit, summary.totalDescent, false, true));
                    csv.writeField(AppUtils.formatEnergy(summary.totalCalories, false));
                    // Per-record averages divide each total by recordCount, so a totalDistance of
                    // 12000 over 4 records formats 3000.
                    csv.writeField(AppUtils.formatDistance(AppUtils.distanceUnit, summary.totalDistance / summary.recordCount, false, false, true));
                    csv.writeField(AppUtils.formatDuration(meanInterval));
                    csv.writeField(AppUtils.formatSeconds(meanInterval));
                    csv.writeField(AppUtils.formatAltitude(AppUtils.distanceUnit, summary.totalAscent / summary.recordCount, false, true));
                    csv.writeField(AppUtils.formatAltitude(AppUtils.distanceUnit, summary.totalDescent / summary.recordCount, false, true));
                    csv.writeField(AppUtils.formatEnergy(summary.totalCalories / summary.recordCount, false));
                    csv.writeField(AppUtils.formatSpeedValue(AppUtils.distanceUnit, meanSpeed, false));
                    csv.writeField(AppUtils.formatDuration(pace));
                    csv.writeField(AppUtils.formatSeconds(pace));
                    // The fastest speed comes from peakValue, while the fastest pace cells use
                    // minPace converted above.
                    csv.writeField(AppUtils.formatSpeedValue(AppUtils.distanceUnit, summary.peakValue, false));
                    csv.writeField(AppUtils.formatDuration(high));
                    csv.writeField(AppUtils.formatSeconds(high));
                    // Step and step-rate cells write "0" whenever the AppUtils check rejects the
                    // value, instead of formatting it.
                    csv.writeField(AppUtils.hasSteps(summary.stepCount) ? AppUtils.formatSteps(summary.stepCount, false) : "0");
                    csv.writeField(AppUtils.hasStepRate(summary.maxStepRate) ? AppUtils.formatStepRate(summary.maxStepRate, false) : "0");
                    csv.writeField(AppUtils.hasStepRate(steps) ? AppUtils.formatStepRate(steps, false) : "0");
                    csv.writeField(summary.maxHeartRate > 0 ? AppUtils.formatCadence(summary.maxHeartRate, false) : "0");
                    csv.writeField(stepRate > 0 ? AppUtils.formatCadence(stepRate, false) : "0");
                    csv.writeField(summary.maxCycleCadence > 0 ? AppUtils.formatHeartRate(summary.maxCycleCadence, false) : "0");
                    csv.writeField(calorieRate > 0 ? AppUtils.formatHeartRate(calorieRate, false) : "0");
                    csv.writeField(AppUtils.formatCount(summary.maxPower, false));
                    csv.writeField(AppUtils.formatCount(power, false));
                    csv.writeField(AppUtils.formatCount(adjustedPower, false));
                    csv.writeField(AppUtils.formatBalance(powerBalance, false));
                    csv.writeField(AppUtils.formatWork(powerOutput, false));
                    csv.writeField(AppUtils.formatRatio(powerVariability));
                    csv.writeField(AppUtils.formatCount(summary.maxLap, false));
                    csv.writeField(AppUtils.formatCount(summary.maxTemperature, false));
                    csv.writeField(AppUtils.formatCount(summary.maxAltitude, false));
                    csv.writeField(AppUtils.formatCount(summary.maxAscentRate, false));
                    csv.writeField(AppUtils.formatCount(summary.maxSpeed, false));
                    csv.writeField(AppUtils.formatCount(summary.maxLoad, false));
                    csv.endRow();
                }
            }
            // close runs after the last row, only when a file was created.
            csv.close();
        }
        MeterApplication.afterStartup();
        return csv;
    }

    String getRouteFileName()
    {
        // The name takes no input, so every route id exports to the same file name.
        return AppUtils.format("Routes.%s", "csv");
    }

    @Override
    String getRunName()
    {
        return AppUtils.format("%s %s", AppUtils.appName(), AppUtils.getLocalized("TabRoutes"));
    }

    // Fragment override

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without setHasOptionsMenu(true) the framework would not call onCreateOptionsMenu, so no
        // export entry would appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Menu items come from addExportMenu rather than from a menu resource.
        addExportMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        RouteArguments args = new RouteArguments(getArguments());
        // A new provider is built on each view creation and replaces any earlier one in routeView.
        this.routeView = new RunStatsProvider(getContext(), args.getRouteId());
        return this.routeView.getView();
    }

    /**
     * keyFor from the base class builds the key, so getRouteId and setRouteId read and write the
     * same bundle entry.
     */
    static final class RouteArguments extends LifecycleFragment.ModalArguments
    {
        RouteArguments() {}
        RouteArguments(Bundle bundle)
        {
            super(bundle);
        }

        int getRouteId()
        {
            // A missing key yields -2, so a fragment created without setRouteId gets route id -2.
            return bundle.getInt(keyFor("routeID"), -2);
        }

        void setRouteId(int value)
        {
            bundle.putInt(keyFor("routeID"), value);
        }
    }
}
