/*
 * Supplies cadence-sensor run data to the item cache, loading each entry by id and using its
 * refresh result to decide eviction.
 */
package com.lanteza.meter;

final class AltitudeFactory extends ItemFactory {

    @Override
    RunData getSeries(int id) {
        return CadenceSensorCheck.loadRunLight(id);
    }

    @Override
    boolean shouldEvict(RunData data) {
        return ((CadenceSensorCheck) data).refresh();
    }
}
