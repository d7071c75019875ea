/*
 * Lists three sensor status values: valid, ambient light too high, and invalid.
 */
package app.capability;

public enum SensorStatus {

    VALID,

    AMBIENT_LIGHT_TOO_HIGH,

    INVALID,

}
