package com.lanteza.meter;

final class SpeedUnitOptions extends IndexedStringValue {
    @Override
    int getMinIndex() {
        // Choices span SensorType2 ids from the default type to the last type.
        return SensorType2.getDefault().getId();
    }

    @Override
    int getDefaultIndex() {
        return SensorType2.None.getId();
    }

    @Override
    int getMaxIndex() {
        return SensorType2.getLast().getId();
    }

    @Override
    String stringAt(int index) {
        SensorType2 drive = SensorType2.fromId(index);
        return ZoneSet.typeNameFor(drive);
    }
}
