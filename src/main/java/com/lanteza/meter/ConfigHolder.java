/*
 * A GridPoint that also carries one SensorInfo reference.
 */
package com.lanteza.meter;

final class ConfigHolder extends GridPoint{
    SensorInfo sensor;
}
