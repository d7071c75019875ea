package pioneer;

/**
 * Sensor mode codes of a pedal; 255 until the pedal reports one.
 */
public final class SensorMode {

    private SensorMode() {
    }

    public static String sensorModeName(int mode) {
        return mode == 255 ? "UNKNOWN" : "SensorMode(" + mode + ")";
    }
}
