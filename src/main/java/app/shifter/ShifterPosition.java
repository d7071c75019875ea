package app.shifter;

import android.util.SparseArray;

/**
 * The part of an electronic gear system that a battery sits in, by the code its pages give.
 */
public enum ShifterPosition {
    SYSTEM(0),
    FRONT_DERAILLEUR(1),
    REAR_DERAILLEUR(2),
    LEFT_SHIFTER(3),
    RIGHT_SHIFTER(4),
    EXTENSION_SHIFTER_ONE(5),
    LEFT_EXTENSION_SHIFTER_ONE(6),
    RIGHT_EXTENSION_SHIFTER_ONE(7),
    EXTENSION_SHIFTER_TWO(8),
    LEFT_EXTENSION_SHIFTER_TWO(9),
    RIGHT_EXTENSION_SHIFTER_TWO(10),
    UNKNOWN(255);

    private static final SparseArray<ShifterPosition> byCode = new SparseArray<>();

    static {
        for (ShifterPosition position : values()) {
            byCode.put(position.code, position);
        }
    }

    private final int code;

    ShifterPosition(int code) {
        this.code = code;
    }

    /**
     * Null for a code that names no position.
     */
    public static ShifterPosition fromCode(int code) {
        return byCode.get(code);
    }
}
