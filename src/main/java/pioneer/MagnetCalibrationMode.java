package pioneer;

/**
 * Modes of a magnet calibration, as the pedal monitor steps through them.
 */
public final class MagnetCalibrationMode {

    private MagnetCalibrationMode() {
    }

    public static String describe(int mode) {
        switch (mode) {
            case 0: return "NONE";
            case 1: return "ENTERING";
            case 2: return "CALIBRATING";
            case 3: return "COUNTDOWN";
            case 4: return "EXIT_SAVE";
            case 5: return "EXIT_DISCARD";
            case 255: return "UNKNOWN";
            default: return "INVALID(" + mode + ")";
        }
    }
}
