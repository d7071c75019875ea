package app.status;

import android.util.SparseArray;

/**
 * The setting of a paired sensor that a sensor configuration message reads or writes, by its
 * code on the wire.
 */
public enum SensorCfgCode {
    DISPLAY_NAME(0),
    WHEEL_CIRC_AUTO_CAL(1),
    WHEEL_CIRC_MM(2),
    ODOMETER_M(3),
    CTF_OFFSET_HZ(4),
    CHARGE_COUNT(5),
    SENSOR_LOCATION(6),
    FRONT_GEAR_CFG(7),
    REAR_GEAR_CFG(8),
    CRANK_LENGTH_M(9);

    private static final SparseArray<SensorCfgCode> byCode = new SparseArray<>();

    static {
        for (SensorCfgCode code : values()) {
            byCode.put(code.code, code);
        }
    }

    private final int code;

    SensorCfgCode(int code) {
        this.code = code;
    }

    /**
     * Null for a code that names no setting.
     */
    public static SensorCfgCode fromCode(int code) {
        return byCode.get(code);
    }

    public int getCode() {
        return code;
    }
}
