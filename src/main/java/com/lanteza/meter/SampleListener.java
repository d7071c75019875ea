package com.lanteza.meter;

/**
 * Hears the locations that a SampleSource hands on.
 */
abstract class SampleListener {
    abstract void onSample(SampleSource source, CoordinateConverter location);
}
