/*
 * Widget pages showing one interval summary per page: a run's laps, or its distance splits when
 * splits is set. updateModel loads the list for the current meter id and runs once during
 * construction. getCount reports the list's size, and getPageLayout turns one item into
 * label/value rows. Rows are left out when the model hides them, when the run has no such data, or
 * when a value fails its validity check. Units, the choice between speed and pace, and prefixed
 * labels come from the widget's settings.
 */
package com.lanteza.meter;

import android.content.Context;

final class LapListAdapter extends MeterWidget {
    private IntervalList lapSummaries;
    /** The run's splits by distance instead of its laps, for the analysis screen's Splits tab. */
    private final boolean splits;

    /**
     * With this constructor the pages show laps.
     */
    LapListAdapter(Context context, int mode, boolean blackBackground) {
        this(context, mode, blackBackground, false);
    }

    LapListAdapter(Context context, int mode, boolean blackBackground, boolean splits) {
        super(context, mode, blackBackground);
        this.splits = splits;
        // splits must be assigned before this call, because updateModel uses it to choose which
        // list to load.
        updateModel();
    }

    @Override
    TextPairList getPageLayout(int i) {
        // i is zero-based; every number shown on the page is i + 1.
        IntervalItem item = this.lapSummaries.getItem(i);
        TextPairList textPairList = new TextPairList();
        // A labelled interval puts its number into the title format and shows its label as the
        // value. An unlabelled one shows a split or interval title with its number as the value.
        if (AppUtils.hasText(item.getLabel())) {
            textPairList.add(AppUtils.format(AppUtils.getString("intervalLabelFmt"), i + 1), item.getLabel());
        } else {
            textPairList.add(AppUtils.getString(splits ? "splitLabel" : "intervalLabel"), AppUtils.format("%d", i + 1));
        }
        textPairList.add(getSettings().getPrefixedLabel("%sTimeLower"), TimeFormat.format(item.getTime(), false));
        String format = TimeFormat.format(item.getStoppedTime(), false);
        String string = AppUtils.getString("stoppedTimeLabel");
        textPairList.add(string, format);
        // The distance, average speed or pace, and total distance rows all depend on
        // model.isDistanceHidden.
        if (!model.isDistanceHidden()) {
            textPairList.add(AppUtils.getString("distanceLabel"), AppUtils.formatDistance(getSettings().getUnit(), item.getDistance(), false, true, false));
        }
        // Speed-based settings show speed rows, and all others show pace rows. A fastest row is
        // added only when its value is above zero.
        if (getSettings().isSpeedBased()) {
            if (!model.isDistanceHidden()) {
                textPairList.add(AppUtils.getString("averageSpeedLabel"), AppUtils.formatSpeed(getSettings().getUnit(), item.getAverageSpeed(), true));
            }
            if (!model.isFastestHidden() && item.getFastestSpeed() > 0.0d) {
                textPairList.add(AppUtils.getString("fastestSpeedLabel"), AppUtils.formatSpeed(getSettings().getUnit(), item.getFastestSpeed(), true));
            }
        } else {
            if (!model.isDistanceHidden()) {
                textPairList.add(AppUtils.getString("averagePaceLabel"), AppUtils.formatPace(getSettings().getUnit(), item.getAveragePace(), true));
            }
            if (!model.isFastestHidden() && item.getFastestPace() > 0.0d) {
                textPairList.add(AppUtils.getString("fastestPaceLabel"), AppUtils.formatPace(getSettings().getUnit(), item.getFastestPace(), true));
            }
        }
        if (!model.isElevationHidden()) {
            textPairList.add(AppUtils.getString("ascentLabel"), AppUtils.formatAltitude(getSettings().getUnit(), item.getAscent(), true, false));
            textPairList.add(AppUtils.getString("descentLabel"), AppUtils.formatAltitude(getSettings().getUnit(), item.getDescent(), true, false));
        }
        // The energy row appears when calories are not hidden and either hasValidUnit() is true or
        // the item's energy is positive. AppUtils.useCalories picks the label, and its negation is
        // passed to the formatter.
        if (!model.isCaloriesHidden() && (hasValidUnit() || item.getEnergy() > 0.0d)) {
            textPairList.add(AppUtils.getString(AppUtils.useCalories ? "caloriesLabel" : "energyBurnLabel"), AppUtils.formatCalories(item.getEnergy(), !AppUtils.useCalories));
        }
        // Each step row is added only when its own value passes its check.
        if (hasStepData()) {
            if (AppUtils.isValidSteps(item.getSteps())) {
                int steps = AppUtils.isValidSteps(item.getSteps()) ? item.getSteps() : 0;
                textPairList.add(AppUtils.getString("stepsLabel"), AppUtils.formatSteps(steps, true));
            }
            if (AppUtils.isValidStepCadence(item.getMaxStepCadence())) {
                int maxStepCadence = AppUtils.isValidStepCadence(item.getMaxStepCadence()) ? item.getMaxStepCadence() : 0;
                textPairList.add(AppUtils.getString("maxStepCadenceLabel"), AppUtils.formatStepCadence(maxStepCadence, true));
            }
            if (AppUtils.isValidStepCadence(item.getAvgStepCadence())) {
                int avgStepCadence = AppUtils.isValidStepCadence(item.getAvgStepCadence()) ? item.getAvgStepCadence() : 0;
                textPairList.add(AppUtils.getString("avgStepCadenceLabel"), AppUtils.formatStepCadence(avgStepCadence, true));
            }
        }
        // The two heart-rate rows come as a pair: both appear when either value is valid, and an
        // invalid one prints as 0. For example, a valid max of 172 with an invalid average shows
        // 172 and 0.
        if (hasHeartRate() && (AppUtils.isValidHeartRate(item.getMaxHeartRate()) || AppUtils.isValidHeartRate(item.getAvgHeartRate()))) {
            int maxHeartRate = AppUtils.isValidHeartRate(item.getMaxHeartRate()) ? item.getMaxHeartRate() : 0;
            int avgHeartRate = AppUtils.isValidHeartRate(item.getAvgHeartRate()) ? item.getAvgHeartRate() : 0;
            textPairList.add(AppUtils.getString("maxHeartRateLabel"), AppUtils.formatHeartRate(maxHeartRate, true));
            textPairList.add(AppUtils.getString("avgHeartRateLabel"), AppUtils.formatHeartRate(avgHeartRate, true));
        }
        // Cycle cadence follows the same rule as heart rate: both rows appear, and an invalid
        // value prints as 0.
        if (hasCycleCadence() && (AppUtils.isValidCadence(item.getMaxCadence()) || AppUtils.isValidCadence(item.getAvgCadence()))) {
            int maxCadence = AppUtils.isValidCadence(item.getMaxCadence()) ? item.getMaxCadence() : 0;
            int avgCadence = AppUtils.isValidCadence(item.getAvgCadence()) ? item.getAvgCadence() : 0;
            textPairList.add(AppUtils.getString("maxCycleCadenceLabel"), AppUtils.formatCadence(maxCadence, true));
            textPairList.add(AppUtils.getString("avgCycleCadenceLabel"), AppUtils.formatCadence(avgCadence, true));
        }
        // Max, average and adjusted power always appear together once max or average is valid, and
        // adjusted power falls back to 0 on its own. The balance, output, variability, intensity
        // and score rows each need their own check.
        if (hasPower() && (AppUtils.isValidPower(item.getMaxPower()) || AppUtils.isValidPower(item.getAvgPower()))) {
            int maxPower = AppUtils.isValidPower(item.getMaxPower()) ? item.getMaxPower() : 0;
            int avgPower = AppUtils.isValidPower(item.getAvgPower()) ? item.getAvgPower() : 0;
            int adjustedPower = AppUtils.isValidPower(item.getAdjustedPower()) ? item.getAdjustedPower() : 0;
            textPairList.add(AppUtils.getString("maxPowerLabel"), AppUtils.formatPower(maxPower, true));
            textPairList.add(AppUtils.getString("avgPowerLabel"), AppUtils.formatPower(avgPower, true));
            textPairList.add(AppUtils.getString("adjustedPowerLabel"), AppUtils.formatPower(adjustedPower, true));
            if (AppUtils.isValidPowerBalance(item.getPowerBalance())) {
                textPairList.add(AppUtils.getString("avgPowerBalanceLabel"), AppUtils.formatPowerBalance(item.getPowerBalance(), true));
            }
            if (item.getPowerOutput() > 0.0d) {
                textPairList.add(AppUtils.getString("powerOutputLabel"), AppUtils.formatPowerOutput(item.getPowerOutput(), true));
            }
            if (AppUtils.isValidPowerVariability(item.getPowerVariability())) {
                textPairList.add(AppUtils.getString("powerVariabilityLabel"), AppUtils.formatPowerVariability(item.getPowerVariability()));
            }
            if (AppUtils.isValidPowerIntensity(item.getPowerIntensity())) {
                textPairList.add(AppUtils.getString("powerIntensityLabel"), AppUtils.formatPowerIntensity(item.getPowerIntensity()));
            }
            if (AppUtils.isValidPowerScore(item.getPowerScore())) {
                textPairList.add(AppUtils.getString("powerScoreLabel"), AppUtils.formatPowerScore(item.getPowerScore()));
            }
        }
        if (!model.isTemperatureHidden()) {
            String formatTemperatureRange = AppUtils.formatTemperatureRange(item.getMaxTemperature(), item.getMinTemperature(), 0, true);
            // The temperature row is skipped when the formatted range comes back empty.
            if (!formatTemperatureRange.isEmpty()) {
                textPairList.add(AppUtils.getString("temperatureLabel"), formatTemperatureRange);
            }
        }
        // The total time row is always added near the end, followed by total distance unless
        // distance is hidden.
        textPairList.add(getSettings().getPrefixedLabel("Total%sTimeLower"), TimeFormat.format(item.getTotalTime(), false));
        if (!model.isDistanceHidden()) {
            textPairList.add(AppUtils.getString("CalendarTotalDistance"), AppUtils.formatDistance(getSettings().getUnit(), item.getTotalDistance(), false, true, false));
        }
        return textPairList;
    }

    @Override
    void updateModel() {
        super.updateModel();
        // An invalid meter id leaves lapSummaries null, and getCount then reports 0.
        if (ActivityStore.isValidId(getMeterId())) {
            // Splits come from IntervalList.splitsForRun and laps from SilentTrack.create.
            this.lapSummaries = splits ? IntervalList.splitsForRun(getMeterId()) : SilentTrack.create(getMeterId());
        } else {
            this.lapSummaries = null;
        }
    }

    @Override
    int getCount() {
        IntervalList intervalList = this.lapSummaries;
        if (intervalList != null) {
            return intervalList.size();
        }
        return 0;
    }

    @Override
    void onChanged() {
        // A change only triggers a scroll check; the list is not reloaded here.
        maybeScroll();
    }
}
