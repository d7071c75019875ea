package com.lanteza.meter;

final class SpeedUnitOptions extends IndexedStringValue {
    @Override
    int getMinIndex() {
        // Choices span ZoneSetType ids from the default type to the last type.
        return ZoneSetType.getDefault().getId();
    }

    @Override
    int getDefaultIndex() {
        return ZoneSetType.None.getId();
    }

    @Override
    int getMaxIndex() {
        return ZoneSetType.getLast().getId();
    }

    @Override
    String stringAt(int index) {
        ZoneSetType drive = ZoneSetType.fromId(index);
        return ZoneSet.typeNameFor(drive);
    }
}
