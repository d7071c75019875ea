/*
 * Supplies calibration bytes, selected by an integer type argument.
 */
package app.capability;

public interface CalibrationData {
    byte[] getData(int type);
}
