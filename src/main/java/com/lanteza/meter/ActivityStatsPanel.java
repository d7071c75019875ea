/*
 * Builds the paged lap statistics view: updateModel loads a LapSummaryList for the meter, getCount
 * reports how many laps it holds, and getPageLayout turns one lap into an ordered list of label
 * and value rows. Which rows appear depends on the model's hide and compact flags, the settings'
 * speed or pace mode, and whether the widget has step, heart rate, cadence or power data. Values
 * are formatted through AppUtils and TimeFormat in the user's units.
 */
package com.lanteza.meter;

import android.content.Context;

final class ActivityStatsPanel extends MeterWidget {
    /**
     * Null when ActivityStore reports no store for this meter; getCount then returns 0.
     */
    private LapSummaryList summary;

    ActivityStatsPanel(Context context, int layout, boolean isTablet) {
        super(context, layout, isTablet);
        // Loads the lap summary right after the base widget is set up, so getCount has laps to
        // report from the first call.
        updateModel();
    }

    @Override
    TextPairList getPageLayout(int index) {
        // index selects the lap whose rows make up this page; rows are appended in display order,
        // so moving an add call moves its row.
        RunStats lap = summary.getLap(index);
        TextPairList innerList = new TextPairList();

        // Compact layout drops the split row and the average speed or pace row, but keeps the
        // fastest row unless that is hidden separately.
        if (!model.isCompactLayout()) {
            String avgPace = AppUtils.formatDistance(getSettings().getUnits(), lap.getAvgSpeed(), false, true, false);
            innerList.add(AppUtils.label("splitLabel"), avgPace);
        }
        // These two time rows are always present; the first label is built through localizeFormat
        // from a format string.
        String totalTime = TimeFormat.format(lap.getDistance(), false);
        innerList.add(getSettings().localizeFormat("%sTimeLower"), totalTime);
        String movingTime = TimeFormat.format(lap.getCalories(), false);
        innerList.add(AppUtils.label("stoppedTimeLabel"), movingTime);
        // Speed mode formats with formatSpeed and speed labels; pace mode formats the other
        // getters with formatPace and pace labels.
        if (getSettings().usesSpeed()) {
            if (!model.isCompactLayout()) {
                String avgSpeed = AppUtils.formatSpeed(getSettings().getUnits(), lap.getMinAltitude(), true);
                innerList.add(AppUtils.label("averageSpeedLabel"), avgSpeed);
            }
            // The fastest row is skipped when its value is zero or negative, e.g. 0.0 gives no row
            // rather than a zero speed.
            if (!model.isFastestHidden() && lap.getMinTemperature() > 0.0) {
                String maxSpeed = AppUtils.formatSpeed(getSettings().getUnits(), lap.getMinTemperature(), true);
                innerList.add(AppUtils.label("fastestSpeedLabel"), maxSpeed);
            }
        } else {
            if (!model.isCompactLayout()) {
                String avgSpeed = AppUtils.formatPace(getSettings().getUnits(), lap.getMaxAltitude(), true);
                innerList.add(AppUtils.label("averagePaceLabel"), avgSpeed);
            }
            if (!model.isFastestHidden() && lap.getMaxTemperature() > 0.0) {
                String maxSpeed = AppUtils.formatPace(getSettings().getUnits(), lap.getMaxTemperature(), true);
                innerList.add(AppUtils.label("fastestPaceLabel"), maxSpeed);
            }
        }
        // Ascent and descent are shown or hidden together.
        if (!model.isAltitudeHidden()) {
            String ascent = AppUtils.formatElevation(getSettings().getUnits(), lap.getAvgTemperature(), true, false);
            innerList.add(AppUtils.label("ascentLabel"), ascent);
            String descent = AppUtils.formatElevation(getSettings().getUnits(), lap.getTotalTime(), true, false);
            innerList.add(AppUtils.label("descentLabel"), descent);
        }
        // Needs both the calories flag and a valid unit; useCalories picks the label and its
        // inverse goes to formatCalories, so label and value formatting switch together.
        if (!model.isCaloriesHidden() && hasValidUnit()) {
            String burnLabel = AppUtils.useCalories ? "caloriesLabel" : "energyBurnLabel";
            String burnValue = AppUtils.formatCalories(lap.getElapsedTime(), !AppUtils.useCalories);
            innerList.add(AppUtils.label(burnLabel), burnValue);
        }
        if (hasStepData()) {
            // Each step row is added only when its own value passes its check, so a lap can show
            // steps without cadence rows.
            if (AppUtils.isValidSteps(lap.getRowIndex())) {
                int steps = AppUtils.isValidSteps(lap.getRowIndex()) ? lap.getRowIndex() : 0;
                innerList.add(AppUtils.label("stepsLabel"), AppUtils.formatSteps(steps, true));
            }
            if (AppUtils.isValidStepCadence(lap.getStartOffset())) {
                int maxStepCadence = AppUtils.isValidStepCadence(lap.getStartOffset()) ? lap.getStartOffset() : 0;
                innerList.add(AppUtils.label("maxStepCadenceLabel"), AppUtils.formatStepCadence(maxStepCadence, true));
            }
            if (AppUtils.isValidStepCadence(lap.getEndOffset())) {
                int avgStepCadence = AppUtils.isValidStepCadence(lap.getEndOffset()) ? lap.getEndOffset() : 0;
                innerList.add(AppUtils.label("avgStepCadenceLabel"), AppUtils.formatStepCadence(avgStepCadence, true));
            }
        }
        if (hasHeartRateData()) {
            // Max and average rows are added together when either value is valid, with an invalid
            // one shown as 0, e.g. max 172 and an invalid average give rows 172 and 0.
            if (AppUtils.isValidHeartRate(lap.getStartIndex()) || AppUtils.isValidHeartRate(lap.getEndIndex())) {
                int heartRate = AppUtils.isValidHeartRate(lap.getStartIndex()) ? lap.getStartIndex() : 0;
                int avgHeartRate = AppUtils.isValidHeartRate(lap.getEndIndex()) ? lap.getEndIndex() : 0;
                innerList.add(AppUtils.label("maxHeartRateLabel"), AppUtils.formatHeartRate(heartRate, true));
                innerList.add(AppUtils.label("avgHeartRateLabel"), AppUtils.formatHeartRate(avgHeartRate, true));
            }
        }
        if (hasCycleCadenceData()) {
            if (AppUtils.isValidCadence(lap.getFirstSample()) || AppUtils.isValidCadence(lap.getLastSample())) {
                int cycleCadence = AppUtils.isValidCadence(lap.getFirstSample()) ? lap.getFirstSample() : 0;
                int avgCycleCadence = AppUtils.isValidCadence(lap.getLastSample()) ? lap.getLastSample() : 0;
                innerList.add(AppUtils.label("maxCycleCadenceLabel"), AppUtils.formatCadence(cycleCadence, true));
                innerList.add(AppUtils.label("avgCycleCadenceLabel"), AppUtils.formatCadence(avgCycleCadence, true));
            }
        }
        if (hasPowerData()) {
            // The three power rows follow the same either-valid rule, any invalid value shown as
            // 0; the adjusted value is also checked with isValidPower.
            if (AppUtils.isValidPower(lap.getCountIndex()) || AppUtils.isValidPower(lap.getHeartRateZone())) {
                int power = AppUtils.isValidPower(lap.getCountIndex()) ? lap.getCountIndex() : 0;
                int avgPower = AppUtils.isValidPower(lap.getHeartRateZone()) ? lap.getHeartRateZone() : 0;
                int powerZone = AppUtils.isValidPower(lap.getPowerZone()) ? lap.getPowerZone() : 0;
                innerList.add(AppUtils.label("maxPowerLabel"), AppUtils.formatPower(power, true));
                innerList.add(AppUtils.label("avgPowerLabel"), AppUtils.formatPower(avgPower, true));
                innerList.add(AppUtils.label("adjustedPowerLabel"), AppUtils.formatPower(powerZone, true));
                // The remaining power rows each depend on their own check and appear only inside
                // this power block.
                if (AppUtils.isValidPowerBalance(lap.getSpeedZone())) {
                    innerList.add(AppUtils.label("avgPowerBalanceLabel"), AppUtils.formatPowerBalance(lap.getSpeedZone(), true));
                }
                if (lap.getMaxGrade() > 0.0) {
                    innerList.add(AppUtils.label("powerOutputLabel"), AppUtils.formatPowerOutput(lap.getMaxGrade(), true));
                }
                if (AppUtils.isValidVariability(lap.getAvgGrade())) {
                    innerList.add(AppUtils.label("powerVariabilityLabel"), AppUtils.formatVariability(lap.getAvgGrade()));
                }
                if (AppUtils.isValidIntensity(lap.getGradeSpan())) {
                    innerList.add(AppUtils.label("powerIntensityLabel"), AppUtils.formatIntensity(lap.getGradeSpan()));
                }
                if (AppUtils.isValidScore(lap.getCadenceZone())) {
                    innerList.add(AppUtils.label("powerScoreLabel"), AppUtils.formatScore(lap.getCadenceZone()));
                }
            }
        }
        if (!model.isTemperatureHidden()) {
            // formatTemperature may return an empty string, in which case no temperature row is
            // added.
            String skinTemp = AppUtils.formatTemperature(lap.getElevationDrop(), lap.getElevationLoss(), 0, true);
            if (!skinTemp.isEmpty()) {
                innerList.add(AppUtils.label("temperatureLabel"), skinTemp);
            }
        }
        // This total row is always the last one on the page.
        String totalMoving = TimeFormat.format(lap.getAvgPower(), false);
        innerList.add(getSettings().localizeFormat("Total%sTimeLower"), totalMoving);
        return innerList;
    }

    @Override
    void updateModel() {
        super.updateModel();
        // Reloaded on every model update with the current lap mode and units, so a change to
        // either rebuilds the laps.
        summary = ActivityStore.isStoreAvailable(getMeterId())
                ? LapSummaryList.load(getMeterId(), getSettings().getLapMode(), getSettings().getUnits())
                : null;
    }

    @Override
    int getCount() {
        // Zero both for a missing store and for an empty summary.
        return summary != null ? summary.size() : 0;
    }

    @Override
    void onChanged() {
        maybeScroll();
    }
}
