/*
 * Builds a description of which of three flags are set by appending their names to a builder
 * created with a comma separator, always in wheel, crank, sensor-location order.
 */
package com.lanteza.meter;

final class CscFeatures {

    // Instance fields

    boolean hasWheelData;
    boolean hasCrankData;
    boolean hasMultipleSensorLocations;

    // Methods

    @Override
    public String toString() {
        final SeparatedBuilder builder = SeparatedBuilder.createWithSeparator(", ");

        if (this.hasWheelData) {
            builder.append("wheelRevolutionData");
        }

        if (this.hasCrankData) {
            builder.append("crankRevolutionData");
        }

        if (this.hasMultipleSensorLocations) {
            builder.append("multipleSensorLocations");
        }

        return builder.build();
    }
}
