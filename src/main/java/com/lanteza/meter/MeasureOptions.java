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
        return RaceDistance2.getDefault().getCode();
    }

    @Override
    int getDefaultIndex() {
        return RaceDistance2.None.getCode();
    }

    @Override
    int getMaxIndex() {
        return RaceDistance2.getLargest().getCode();
    }

    @Override
    String stringAt(int index) {
        // The index is a race-distance code and is looked up with RaceDistance2.fromCode.
        return TrainingPlans.getPlanName(RaceDistance2.fromCode(index));
    }
}
