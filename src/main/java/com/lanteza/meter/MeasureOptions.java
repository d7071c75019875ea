package com.lanteza.meter;

/**
 * Picker options listing the race distances.
 */
final class MeasureOptions extends IndexedStringValue {

    /**
     * The picker's indices are race-distance codes, running from the default distance's code to
     * the largest's.
     */
    @Override
    int getMinIndex() {
        return PlanName.getDefault().getCode();
    }

    @Override
    int getDefaultIndex() {
        return PlanName.None.getCode();
    }

    @Override
    int getMaxIndex() {
        return PlanName.getLargest().getCode();
    }

    @Override
    String stringAt(int index) {
        // The index is a race-distance code and is looked up with PlanName.fromCode.
        return TrainingPlans.getPlanName(PlanName.fromCode(index));
    }
}
