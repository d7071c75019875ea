/*
 * Supplies summary pages for a run's zone breakdown, one page per entry of the results that a
 * SeriesBuilder derives from the ZoneSet. updateModel builds that builder only when the run has
 * lap data, and getCount reports its result count, or 0 without one. getPageLayout turns one
 * result into label and value rows and skips sections the model hides or the run lacks sensors
 * for. The zone set can force speed or pace display over the user's setting.
 */
package com.lanteza.meter;

import android.content.Context;

final class ZoneListAdapter extends MeterWidget {

    private final ZoneSet source;
    private SeriesBuilder lapSet;

    ZoneListAdapter(Context context, ZoneSet source, int runId, boolean isPathOnly) {
        super(context, runId, isPathOnly);
        this.source = source;
        // source must be assigned first because updateModel passes it to SeriesBuilder.create.
        updateModel();
    }

    @Override
    TextPairList getPageLayout(int pageNum) {
        // pageNum must lie in 0 to getCount() minus 1; lapSet is non-null only when that count is
        // above zero.
        SessionData as = (SessionData) lapSet.getResults().get(pageNum);
        TextPairList list = new TextPairList();
        String label = as.getLabel();
        // The name row appears only for a non-empty label; the range row follows for every page.
        if (label != null && !label.isEmpty()) {
            list.add(AppUtils.getString("nameLabel"), label);
        }
        String rangeText = as.getName();
        list.add(AppUtils.getString("rangeLabel"), rangeText);
        String timeLowerLabel = getSettings().localizedFormat("%sTimeLower");
        String timeLowerText = TimeFormat.formatDuration(as.getLapMinSpeed(), false);
        // Percentage shown only while strictly between 0 and 100.
        int percent = (int)Math.round(as.getLapTime() * 100);
        if (percent > 0 && percent < 100) {
            timeLowerText = timeLowerText.concat(AppUtils.format(" (%d%%)", percent));
        }
        list.add(timeLowerLabel, timeLowerText);
        String timeMiddleText = TimeFormat.formatDuration(as.getLapMaxSpeed(), false);
        list.add(AppUtils.getString("stoppedTimeLabel"), timeMiddleText);
        // Each hidesX check on the model removes its rows completely rather than showing an empty
        // value.
        if (!model.hidesDistance()) {
            String distanceText = AppUtils.formatDistance(getSettings().getUnits(), as.getTotalTime(), false, true, false);
            list.add(AppUtils.getString("distanceLabel"), distanceText);
        }
        // The zone set may force speed or pace over the user's preference.
        boolean prefersSpeed = getSettings().prefersSpeed();
        // Speed-based is tested first, so a set that reports both speed- and pace-based shows
        // speed.
        if (source.isSpeedBased()) {
            prefersSpeed = true;
        } else if (source.isPaceBased()) {
            prefersSpeed = false;
        }
        if (prefersSpeed) {
            if (!model.hidesDistance()) {
                String averageSpeedText = AppUtils.formatSpeed(getSettings().getUnits(), as.getMinSpeed(), true);
                list.add(AppUtils.getString("averageSpeedLabel"), averageSpeedText);
            }
            if (!model.hidesFastest()) {
                // The fastest row appears only for a value above zero.
                if (as.getMaxPower() > 0) {
                    String maxSpeedText = AppUtils.formatSpeed(getSettings().getUnits(), as.getMaxPower(), true);
                    list.add(AppUtils.getString("fastestSpeedLabel"), maxSpeedText);
                }
            }
        } else {
            if (!model.hidesDistance()) {
                String averagePaceText = AppUtils.formatPace(getSettings().getUnits(), as.getAverageSpeed(), true);
                list.add(AppUtils.getString("averagePaceLabel"), averagePaceText);
            }
            if (!model.hidesFastest()) {
                if (as.getMaxSpeed() > 0) {
                    String minPaceText = AppUtils.formatPace(getSettings().getUnits(), as.getMaxSpeed(), true);
                    list.add(AppUtils.getString("fastestPaceLabel"), minPaceText);
                }
            }
        }
        if (!model.hidesElevation()) {
            String ascentText = AppUtils.formatAltitude(getSettings().getUnits(), as.getTotalRecovery(), true, false);
            list.add(AppUtils.getString("ascentLabel"), ascentText);
            String descentText = AppUtils.formatAltitude(getSettings().getUnits(), as.getTotalCalories(), true, false);
            list.add(AppUtils.getString("descentLabel"), descentText);
        }
        if (!model.hidesEnergy() && hasEnergy()) {
            // useCalories chooses both the label and the unit flag passed to formatEnergy, so the
            // two always agree.
            list.add(AppUtils.getString(AppUtils.useCalories ? "caloriesLabel" : "energyBurnLabel"), AppUtils.formatEnergy(as.getElapsedTime(), !AppUtils.useCalories));
        }
        if (hasSteps()) {
            // Each step row is added only when its own value passes the validity check.
            if (AppUtils.isValidStepCount(as.getLapIndex())) {
                int value = AppUtils.isValidStepCount(as.getLapIndex()) ? as.getLapIndex() : 0;
                list.add(AppUtils.getString("stepsLabel"), AppUtils.formatStepCount(value, true));
            }
            if (AppUtils.isValidStepCadence(as.getPowerZone())) {
                int value = AppUtils.isValidStepCadence(as.getPowerZone()) ? as.getPowerZone() : 0;
                list.add(AppUtils.getString("maxStepCadenceLabel"), AppUtils.formatStepCadence(value, true));
            }
            if (AppUtils.isValidStepCadence(as.getSpeedZone())) {
                int value = AppUtils.isValidStepCadence(as.getSpeedZone()) ? as.getSpeedZone() : 0;
                list.add(AppUtils.getString("avgStepCadenceLabel"), AppUtils.formatStepCadence(value, true));
            }
        }
        if (hasHeartRate()) {
            // The pair appears when either value is valid, and an invalid one prints as 0, for
            // example a valid 150 with an invalid partner shows 150 and 0.
            if (AppUtils.isValidHeartRate(as.getPauseCount()) || AppUtils.isValidHeartRate(as.getEndIndex())) {
                int valueA = AppUtils.isValidHeartRate(as.getPauseCount()) ? as.getPauseCount() : 0;
                int valueB = AppUtils.isValidHeartRate(as.getEndIndex()) ? as.getEndIndex() : 0;
                list.add(AppUtils.getString("maxHeartRateLabel"), AppUtils.formatHeartRate(valueA, true));
                list.add(AppUtils.getString("avgHeartRateLabel"), AppUtils.formatHeartRate(valueB, true));
            }
        }
        if (hasCycleCadence()) {
            if (AppUtils.isValidCycleCadence(as.getStartIndex()) || AppUtils.isValidCycleCadence(as.getMarkerIndex())) {
                int valueA = AppUtils.isValidCycleCadence(as.getStartIndex()) ? as.getStartIndex() : 0;
                int valueB = AppUtils.isValidCycleCadence(as.getMarkerIndex()) ? as.getMarkerIndex() : 0;
                list.add(AppUtils.getString("maxCycleCadenceLabel"), AppUtils.formatCycleCadence(valueA, true));
                list.add(AppUtils.getString("avgCycleCadenceLabel"), AppUtils.formatCycleCadence(valueB, true));
            }
        }
        if (hasValidUnit()) {
            // Only the first two values gate the block; the adjusted row is still added and shows
            // 0 when its value is invalid.
            if (AppUtils.isValidPower(as.getCadenceZone()) || AppUtils.isValidPower(as.getHeartRateZone())) {
                int valueA = AppUtils.isValidPower(as.getCadenceZone()) ? as.getCadenceZone() : 0;
                int valueB = AppUtils.isValidPower(as.getHeartRateZone()) ? as.getHeartRateZone() : 0;
                int valueC = AppUtils.isValidPower(as.getRepCount()) ? as.getRepCount() : 0;
                list.add(AppUtils.getString("maxPowerLabel"), AppUtils.formatPower(valueA, true));
                list.add(AppUtils.getString("avgPowerLabel"), AppUtils.formatPower(valueB, true));
                list.add(AppUtils.getString("adjustedPowerLabel"), AppUtils.formatPower(valueC, true));
                if (AppUtils.isValidPowerBalance(as.getSegmentCount()))
                    list.add(AppUtils.getString("avgPowerBalanceLabel"), AppUtils.formatPowerBalance(as.getSegmentCount(), true));
                // Power output appears only when total energy is above zero; the rows after it
                // each pass their own validity check.
                double totEnergy = as.getTotalEnergy();
                if (totEnergy > 0) {
                    list.add(AppUtils.getString("powerOutputLabel"), AppUtils.formatPowerOutput(totEnergy, true));
                }
                if (AppUtils.isValidVariability(as.getLapAvgPower())) {
                    list.add(AppUtils.getString("powerVariabilityLabel"), AppUtils.formatVariability(as.getLapAvgPower()));
                }
                if (AppUtils.isValidIntensity(as.getLapDistance())) {
                    list.add(AppUtils.getString("powerIntensityLabel"), AppUtils.formatIntensity(as.getLapDistance()));
                }
                if (AppUtils.isValidPowerScore(as.getWorkoutIndex())) {
                    list.add(AppUtils.getString("powerScoreLabel"), AppUtils.formatPowerScore(as.getWorkoutIndex()));
                }
            }
        }
        if (!model.hidesTemperature()) {
            String temperatureSummary = AppUtils.formatTemperature(as.getLastAltitude(), as.getMinAltitude(), 0, true);
            // The formatter may return an empty string, in which case no temperature row is added.
            if (!temperatureSummary.isEmpty()) {
                list.add(AppUtils.getString("temperatureLabel"), temperatureSummary);
            }
        }
        return list;
    }

    @Override
    void updateModel() {
        // The base model is refreshed first, then the zone results are rebuilt for the same meter
        // ID.
        super.updateModel();
        if (ActivityStore.hasLapData(getMeterId())) {
            lapSet = SeriesBuilder.create(source, getMeterId());
        } else {
            lapSet = null;
        }
    }

    @Override
    int getCount() {
        // Gives 0 both when the run has no lap data and when the builder has no results list.
        return (lapSet == null || lapSet.getResults() == null) ? 0 : lapSet.getResults().size();
    }
}
