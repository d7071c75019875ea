/*
 * Measurement kinds. VALUES holds values() once, so callers can index by ordinal without the array
 * copy that each values() call makes.
 */
package app.packet.field;

public enum DataField {

    ELAPSED_WORKOUT_TIME,
    REMAINING_WORKOUT_TIME,
    HEARTRATE_BPM,
    LEVEL_INTENSITY,
    RESISTANCE,
    SPEED,
    CADENCE,
    MOVEMENTS,
    HORIZONTAL_DISTANCE,
    VERTICAL_DISTANCE,
    VERTICAL_DISTANCE_NEGATIVE,
    ENERGY,
    ENERGY_RATE,
    METS,
    POWER,
    TORQUE,
    GEAR,
    GRADE,
    ANGLE,
    FLOOR_RATE,
    FLOORS;

    public static final DataField[] VALUES = values();
}
