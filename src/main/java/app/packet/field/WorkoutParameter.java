/*
 * Kinds of adjustable workout settings, from speed and inclination to bike simulation values.
 */
package app.packet.field;

public enum WorkoutParameter {

    SPEED,
    INCLINATION,
    RESISTANCE,
    TARGET_POWER,
    TARGET_HR,
    INDOOR_BIKE_SIM_SETTINGS,
    INDOOR_BIKE_SIM_CONSTANTS;
}
