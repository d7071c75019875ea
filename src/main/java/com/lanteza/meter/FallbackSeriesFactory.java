/*
 * Supplies the series for each index from QuaternarySource.
 */
package com.lanteza.meter;

class FallbackSeriesFactory extends ItemFactory {
    // region ItemFactory implementation

    @Override
    RunData getSeries(int index) {
        return QuaternarySource.getSource(index);
    }

    // endregion
}
