package com.lanteza.meter;

/**
 * Series come from TertiarySource; FallbackSeriesFactory uses QuaternarySource instead.
 */
final class SeriesFactory extends ItemFactory {
    // region ItemFactory implementation

    @Override
    RunData getSeries(int index) {
        return TertiarySource.getSource(index);
    }

    // endregion
}
