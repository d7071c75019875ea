package com.lanteza.meter;

final class SpeedUnitOptions extends IndexedStringValue {
    @Override
    int getMinIndex() {
        // Choices span SensorType codes from the default type to the last type.
        return SensorType.getDefault().getCode();
    }

    @Override
    int getDefaultIndex() {
        return SensorType.None.getCode();
    }

    @Override
    int getMaxIndex() {
        return SensorType.getLast().getCode();
    }

    @Override
    String stringAt(int index) {
        SensorType drive = SensorType.fromCode(index);
        return ZoneSet.typeNameFor(drive);
    }
}
