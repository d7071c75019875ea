/*
 * Plots calorieRate against distance for the lap set's samples, and samples with an invalid
 * calorieRate count as breaks. The constructor makes the lap set compute its calories first, and
 * create returns null rather than an empty series.
 */
package com.lanteza.meter;

// Samples whose value is invalid are flagged.
final class AltitudeSeries2 extends RunLapData {
    private AltitudeSeries2(int runId) { super(runId); RunStepData lapSet = getLapSet(); if (lapSet != null) { lapSet.calculateCalories(); } }

    static AltitudeSeries2 create(int runId) { AltitudeSeries2 gapSet = new AltitudeSeries2(runId); return gapSet.size() == 0 ? null : gapSet; }

    @Override boolean isValidAt(int index) { return !AppUtils.isInvalidValue(getLapSet().getSamples()[index].calorieRate); }
    /**
     * The x span ends at sample getValidCount() - 1, not at the last array slot.
     */
    @Override FloatRect getBounds() { RunStepData lapData = getLapSet(); return FloatRect.fromDoubles(lapData.getSamples()[0].distance, lapData.getMinCalorieRate(), lapData.getSamples()[lapData.getValidCount() - 1].distance - lapData.getSamples()[0].distance, lapData.getMaxCalorieRate() - lapData.getMinCalorieRate()); }
    @Override FloatPoint getPoint(int index) { ElevationSample elevationSample = getLapSet().getSamples()[index]; return FloatPoint.of(elevationSample.distance, elevationSample.calorieRate); }
    @Override boolean isBreakAt(int index) { return AppUtils.isInvalidValue(getLapSet().getSamples()[index].calorieRate); }
}
