package units;

import android.hardware.SensorManager;

/**
 * Elevations from air pressure by the international barometric formula.
 */
public final class PressureMath {

    private PressureMath() {
    }

    /** The elevation in meters at which the standard atmosphere has this pressure (in Pa). */
    public static double standardElevationM(double pascal) {
        return SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, (float) (pascal / 100.0));
    }

    /** The elevation in meters above the place where the pressure was baselinePascal. */
    public static double calibratedElevationM(double pascal, double baselinePascal) {
        return SensorManager.getAltitude((float) (baselinePascal / 100.0), (float) (pascal / 100.0));
    }
}
