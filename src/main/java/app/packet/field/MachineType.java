/*
 * Machine kinds keyed by numeric codes. A code-to-constant table is built from the cached VALUES
 * array when the class initializes, and fromCode reads that table.
 */
package app.packet.field;

import android.util.SparseArray;

public enum MachineType {

    UNKNOWN(0x00),
    TREADMILL(0x01),
    BIKE(0x02),
    STEPPER(0x03),
    STEP_MILL(0x04),
    CROSS_TRAINER_ELLIPTICAL(0x05),
    TOTAL_BODY_TRAINER(0x06),
    TREAD_CLIMBER(0x07),
    ROWER(0x08),
    BIKE_RECUMBENT(0x90);

    private static final MachineType[] VALUES = values();
    private static SparseArray BY_CODE = new SparseArray();

    static {
        for (MachineType s : VALUES) {
            BY_CODE.put(s.getCode(), s);
        }
    }

    private final int code;

    MachineType(int code) {
        this.code = code;
    }

    public static MachineType fromCode(int code) {
        // Codes with no entry fall back to UNKNOWN; for example, 0x90 gives BIKE_RECUMBENT, but
        // 0x09 gives UNKNOWN.
        MachineType t = (MachineType) BY_CODE.get(code);
        return t != null ? t : UNKNOWN;
    }

    public int getCode() {
        return this.code;
    }
}
