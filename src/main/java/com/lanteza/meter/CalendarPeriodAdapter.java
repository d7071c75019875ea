/*
 * Fills a statistics list with one section per calendar period of the given bucketing.
 * loadDataSource builds a TimelineBuilder for that period, and the other methods read RunSummary
 * items from it by section and row. getFooterTitle labels each section from the tag of its first
 * row. getRowContent turns one summary into label/value pairs of totals, averages and sensor
 * figures. willDisplayCell uses the same item to build the launch arguments for the span screen.
 * getFooterTitle and getRowContent read dataSource without a null check, so loadDataSource must
 * have run before either is called.
 */
package com.lanteza.meter;

import android.content.Context;

/** Adapter that lists calendar periods for one bucketing, backed by a
 * <code>TimelineBuilder</code>, with totals and averages per period. */
final class CalendarPeriodAdapter extends StatsListAdapter
{
    /**
     * Bucketing shared by the data source, the footer text and the span screen arguments. It is
     * fixed for the adapter's lifetime.
     */
    private final StatsPeriod period;

    CalendarPeriodAdapter(Context ctx, StatsPeriod period)
    {
        super(ctx);
        this.period = period;
    }

    /** Opens the calendar span screen for the period and activity of the row. */
    @Override
    void willDisplayCell(int section, int row, TableViewCell cell)
    {
        Context context = getContext();

        // Nothing is launched when the adapter has no context or when loadDataSource has not yet
        // set the data source.
        if (context != null && dataSource != null)
        {
            RunListBase.RunSummary item = dataSource.findRun(section, row);
            // The end-linked activity supplies the name and id for the span screen. A row without
            // one opens nothing.
            UserActivity activity = item.getEndLinked();

            if (activity != null)
            {
                String name = activity.getName();
                // The title joins the activity name with the section footer. For StatsPeriod.All,
                // getFooterTitle returns null, and that null is passed as the second argument.
                String title = AppUtils.format("%s, %s", name, getFooterTitle(section));
                RunHistoryCalendarSpanActivity.RunHistoryCalendarSpanArgs args = new RunHistoryCalendarSpanActivity.RunHistoryCalendarSpanArgs();

                args.setSpan(period);
                // The item's range spec and calendar components tell the span screen which bucket
                // to show.
                args.setDate(item.getRangeSpec());
                args.setDateComponents(item.getCalendar());
                args.setSummaryActivityId(activity.getId());
                args.setSpanTitle(title);
                args.setShowDetails(true);
                args.launch(context);
            }
        }
    }

    @Override
    void loadDataSource()
    {
        // Replaces any earlier data source. Sections and rows are read from the new builder after
        // this call.
        dataSource = new TimelineBuilder(period, false);
    }

    @Override
    String getFooterTitle(int section)
    {
        String footer = null;

        // StatsPeriod.All has no footer. Other periods take the tag of the section's first row,
        // and a section with no row 0 also yields null.
        if (period != StatsPeriod.All)
        {
            RunListBase.RunSummary item = dataSource.findRun(section, 0);

            if (item != null)
            {
                // Only weekly buckets wrap the tag in the localized CalendarWeekOfFmt format.
                // Other periods show the tag unchanged.
                footer = period == StatsPeriod.Weeks ? AppUtils.format(AppUtils.localize("CalendarWeekOfFmt"), item.tag) : item.tag;
            }
        }

        return footer;
    }

    /**
     * Label/value rows for one period: totals, averages, speed or pace, steps,
     * heart rate, cycle cadence and power figures where data is present.
     */
    @Override
    TextPairList getRowContent(int section, int row)
    {
        RunListBase.RunSummary item = dataSource.findRun(section, row);

        TextPairList strings = new TextPairList();

        // Both linked activities are needed. The start one gives the distance unit and the
        // speed-or-pace mode, and the end one gives the name and the localized time labels. If
        // either is missing, the list comes back empty.
        UserActivity activity = item.getStartLinked();
        UserActivity link = item.getEndLinked();

        if (activity != null && link != null)
        {
            boolean rate = activity.isSpeedBased();
            DistanceUnit ut = activity.getDistanceUnit();
            // Energy rows appear only when totalCalories is positive.
            boolean cal = item.totalCalories > 0.0;
            String s;

            strings.add(AppUtils.localize("CalendarActivity"), link.getName());

            s = AppUtils.format("%d", item.recordCount);
            strings.add(AppUtils.localize("CalendarCount"), s);
            // totalDistance holds the period's distance total here. It is formatted as a distance
            // and divided by recordCount for the average.
            s = AppUtils.formatDistance(ut, item.totalDistance, false, true, true);
            strings.add(AppUtils.localize("distanceLabel"), s);

            s = TimeFormat.format(item.totalTime, true);
            strings.add(link.localizeFormat("%sTimeLower"), s);

            s = AppUtils.formatAltitude(ut, item.totalAscent, true, true);
            strings.add(AppUtils.localize("ascentLabel"), s);
            s = AppUtils.formatAltitude(ut, item.totalDescent, true, true);
            strings.add(AppUtils.localize("descentLabel"), s);

            if (cal)
            {
                s = AppUtils.formatEnergy(item.totalCalories, !AppUtils.useCalories);
                strings.add(AppUtils.localize(AppUtils.useCalories ? "caloriesLabel" : "energyBurnLabel"), s);
            }

            // Averages
            s = AppUtils.formatDistance(ut, item.totalDistance / item.recordCount, false, true, false);
            // Each average divides a period total by recordCount. For example, 42 km over 6
            // records gives 7 km, and 6 hours over 6 records gives 1 hour.
            strings.add(AppUtils.localize("CalendarAverageDistance"), s);
            s = TimeFormat.format(item.totalTime / item.recordCount, true);
            strings.add(link.localizeFormat("Average%sTimeLower"), s);
            s = AppUtils.formatAltitude(ut, item.totalAscent / item.recordCount, true, false);
            strings.add(AppUtils.localize("CalendarAverageAscent"), s);
            s = AppUtils.formatAltitude(ut, item.totalDescent / item.recordCount, true, false);
            strings.add(AppUtils.localize("CalendarAverageDescent"), s);

            if (cal)
            {
                s = AppUtils.formatEnergy(item.totalCalories / item.recordCount, !AppUtils.useCalories);
                strings.add(AppUtils.localize(AppUtils.useCalories ? "CalendarAverageCalories" : "CalendarAverageEnergyBurn"), s);
            }

            if (rate)
            {
                // Average speed comes from the period's distance and time totals, not from the
                // mean of per-record speeds. peakValue is shown as the fastest speed only when it
                // is positive.
                double speed = AppUtils.computeSpeed(item.totalDistance, item.totalTime);
                s = AppUtils.formatSpeed(ut, speed, true);
                strings.add(AppUtils.localize("CalendarAverageSpeed"), s);

                if (item.peakValue > 0)
                {
                    s = AppUtils.formatSpeed(ut, item.peakValue, true);
                    strings.add(AppUtils.localize("fastestSpeedLabel"), s);
                }
            }
            else
            {
                // Pace is computed from the same totals. minPace, the lowest and therefore fastest
                // pace, is added only when it is positive.
                double pace = AppUtils.computePace(item.totalDistance, item.totalTime);
                s = AppUtils.formatPace(ut, pace, true);
                strings.add(AppUtils.localize("CalendarAveragePace"), s);

                if (item.minPace > 0)
                {
                    s = AppUtils.formatPace(ut, item.minPace, true);
                    strings.add(AppUtils.localize("fastestPaceLabel"), s);
                }
            }

            if (item.stepCount > 0)
            {
                s = AppUtils.formatSteps(item.stepCount, true);
                strings.add(AppUtils.localize("stepsLabel"), s);
            }
            if (item.maxStepRate > 0)
            {
                s = AppUtils.formatCadence(item.maxStepRate, true);
                strings.add(AppUtils.localize("maxStepCadenceLabel"), s);
            }

            if (item.stepCount > 0 && item.stepTime > 0)
            {
                // Average step cadence needs both a positive step count and a positive step time.
                // A computed value of 0 is dropped rather than shown.
                int rpm = AppUtils.computeStepCadence(item.stepCount, item.stepTime);

                if (rpm > 0)
                {
                    s = AppUtils.formatCadence(rpm, true);
                    strings.add(AppUtils.localize("avgStepCadenceLabel"), s);
                }
            }

            if (item.cadenceSum > 0 || item.maxHeartRate > 0)
            {
                // The average is heartRateSum divided by cadenceSum, truncated to an int; for
                // example, 14400 / 100 gives 144. When only maxHeartRate is positive, both rows
                // still appear and the average shows 0.
                int rpm = item.cadenceSum > 0 ? (int) (item.heartRateSum / item.cadenceSum) : 0;

                s = AppUtils.formatHeartRate(item.maxHeartRate, true);
                strings.add(AppUtils.localize("maxHeartRateLabel"), s);
                s = AppUtils.formatHeartRate(rpm, true);
                strings.add(AppUtils.localize("avgHeartRateLabel"), s);
            }

            if (item.calorieSum > 0 || item.maxCycleCadence > 0)
            {
                // Cycle cadence follows the same pattern: energySum / calorieSum, truncated, or 0
                // when calorieSum is not positive. Both rows appear if either field is positive.
                int rpm = item.calorieSum > 0 ? (int) (item.energySum / item.calorieSum) : 0;

                s = AppUtils.formatRpm(item.maxCycleCadence, true);
                strings.add(AppUtils.localize("maxCycleCadenceLabel"), s);
                s = AppUtils.formatRpm(rpm, true);
                strings.add(AppUtils.localize("avgCycleCadenceLabel"), s);
            }

            if (item.powerTime > 0 || item.maxPower > 0)
            {
                // Average power is powerSum / powerTime, truncated. This value, held in rpm, is
                // also passed to computeVariability below.
                int rpm = item.powerTime > 0 ? (int) (item.powerSum / item.powerTime) : 0;

                s = AppUtils.formatPower(item.maxPower, true);
                strings.add(AppUtils.localize("maxPowerLabel"), s);
                s = AppUtils.formatPower(rpm, true);
                strings.add(AppUtils.localize("avgPowerLabel"), s);

                if (item.powerBalanceTime > 0)
                {
                    // Balance is rounded rather than truncated. For example, 5120 / 100 = 51.2
                    // becomes 51.
                    int balance = (int) Math.round(item.powerBalanceSum / item.powerBalanceTime);
                    s = AppUtils.formatPowerBalance(balance, true);
                    strings.add(AppUtils.localize("avgPowerBalanceLabel"), s);
                }

                if (item.workSum > 0)
                {
                    s = AppUtils.formatPowerOutput(item.workSum, true);
                    strings.add(AppUtils.localize("powerOutputLabel"), s);
                }

                if (item.adjustedPowerTime > 0)
                {
                    // Adjusted power is the fourth root of the mean fourth power. For example, a
                    // sum of 1.6e12 over 1000 gives 1.6e9, whose fourth root is 200.
                    int adjusted = (int) Math.round(Math.pow(item.adjustedPowerFourthPowerSum / item.adjustedPowerTime, .25));

                    s = AppUtils.formatPower(adjusted, true);
                    strings.add(AppUtils.localize("adjustedPowerLabel"), s);

                    // Compares adjusted power with average power, for example 200 and 180. The row
                    // is added only when isVariabilityValid accepts the result.
                    double variability = AppUtils.computeVariability(adjusted, rpm);

                    if (AppUtils.isVariabilityValid(variability))
                    {
                        s = AppUtils.formatVariability(variability);
                        strings.add(AppUtils.localize("powerVariabilityLabel"), s);
                    }
                }

                // Peak power over fixed durations; only the first row is labelled.
                if (AppUtils.hasValue(item.maxLap))
                {
                    s = AppUtils.formatPower(item.maxLap, true);
                    // The duration suffix is appended to the formatted value, so each row reads as
                    // the power followed by a bracketed duration such as " (0:20)".
                    strings.add(AppUtils.localize("peakPowerLabel"), s.concat(" (0:20)"));
                }
                if (AppUtils.hasValue(item.maxTemperature))
                {
                    s = AppUtils.formatPower(item.maxTemperature, true);
                    strings.add(null, s.concat(" (1:00)"));
                }
                if (AppUtils.hasValue(item.maxAltitude))
                {
                    s = AppUtils.formatPower(item.maxAltitude, true);
                    strings.add(null, s.concat(" (5:00)"));
                }
                if (AppUtils.hasValue(item.maxAscentRate))
                {
                    s = AppUtils.formatPower(item.maxAscentRate, true);
                    strings.add(null, s.concat(" (10:00)"));
                }
                if (AppUtils.hasValue(item.maxSpeed))
                {
                    s = AppUtils.formatPower(item.maxSpeed, true);
                    strings.add(null, s.concat(" (20:00)"));
                }
                if (AppUtils.hasValue(item.maxLoad))
                {
                    s = AppUtils.formatPower(item.maxLoad, true);
                    strings.add(null, s.concat(" (1:00:00)"));
                }
            }
        }

        // Empty when either linked activity is missing.
        return strings;
    }
}
