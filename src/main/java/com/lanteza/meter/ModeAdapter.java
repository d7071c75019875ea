/*
 * Exposes race distances as an indexed string list. The index range runs from the default
 * distance's value to the longest distance's value, None is the default index, and each label is
 * the training plan description for that distance.
 */
package com.lanteza.meter;

final class ModeAdapter extends IndexedStringValue {
    // region IndexedStringValue implementation

    @Override
    int getMinIndex() {
        return RaceDistance.getDefault().getValue();
    }

    @Override
    int getDefaultIndex() {
        return RaceDistance.None.getValue();
    }

    @Override
    int getMaxIndex() {
        return RaceDistance.getLongest().getValue();
    }

    @Override
    String stringAt(int index) {
        return TrainingPlans.getPlanDescription(RaceDistance.fromValue(index));
    }

    // endregion
}
