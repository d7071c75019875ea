package app.pedal;

import android.util.SparseArray;

/**
 * The pedal a power meter sits on, by the code its pages give.
 */
public enum PedalSide {
    RIGHT_PEDAL(0),
    LEFT_PEDAL(1),
    UNKNOWN(2);

    private static final SparseArray<PedalSide> byCode = new SparseArray<>();

    static {
        for (PedalSide side : values()) {
            byCode.put(side.code, side);
        }
    }

    private final int code;

    PedalSide(int code) {
        this.code = code;
    }

    /**
     * Null for a code that names no side.
     */
    public static PedalSide fromCode(int code) {
        return byCode.get(code);
    }
}
