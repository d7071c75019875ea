package com.lanteza.meter;

/**
 * A crank reading, rpm in index and revolutions in timestamp, with the sensor it came from.
 */
final class CadenceReading extends IndexTimePair
{
    SensorInfo detail;
}
