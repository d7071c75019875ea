/*
 * Converts between pascals and millibars by a factor of 100, so 101325 Pa is 1013.25 mbar.
 */
package units;

/**
 * Pressure unit conversions.
 */
public final class PressureUnits {

    private PressureUnits() {
    }

    public static double toMillibar(double pascal) {
        return pascal / 100.0;
    }

    public static double toPascal(double millibar) {
        return millibar * 100.0;
    }
}
