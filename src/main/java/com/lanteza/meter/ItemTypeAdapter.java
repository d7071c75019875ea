/*
 * Connects ItemFactory to CadenceSensorCheck: series are loaded by run id, and a cached item is
 * evicted when its refresh() returns true.
 */
package com.lanteza.meter;

final class ItemTypeAdapter extends ItemFactory
{
    @Override
    RunData getSeries(int testId)
    {
        return CadenceSensorCheck.loadRun(testId);
    }

    @Override
    boolean shouldEvict(RunData data)
    {
        // Every RunData passed in must be a CadenceSensorCheck, or this cast throws
        // ClassCastException.
        CadenceSensorCheck castItem = (CadenceSensorCheck)data;
        boolean result = castItem.refresh();
        return result;
    }
}
