package com.lanteza.meter;

final class AltitudeFactory extends RunDataFactory {

    @Override
    RunData createItem(int id) {
        return CadenceSensorCheck.create(id);
    }

    @Override
    boolean matchesItem(RunData data) {
        // Refreshing the cached item decides whether it still matches.
        return ((CadenceSensorCheck) data).refresh();
    }
}
