package app.status;

import android.util.SparseArray;

/**
 * How a workout sample transfer ended, by its code on the wire.
 */
public enum TransferStopResult {
    OK(0),
    OUT_OF_SEQUENCE(1),
    DECODING_ERROR(2);

    private static final SparseArray<TransferStopResult> byCode = new SparseArray<>();

    static {
        for (TransferStopResult result : values()) {
            byCode.put(result.code, result);
        }
    }

    private final int code;

    TransferStopResult(int code) {
        this.code = code;
    }

    /**
     * Null for a code that names no result.
     */
    public static TransferStopResult fromCode(int code) {
        return byCode.get(code);
    }
}
