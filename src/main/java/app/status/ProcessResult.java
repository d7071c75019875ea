/*
 * Maps integer processing codes to ProcessResult through a SparseArray that is filled once in the
 * static initializer. fromCode returns null for unmapped codes such as 3, and isOk is true only
 * for OK.
 */
package app.status;

import android.util.SparseArray;

/**
 * Enumeration of possible processing results.
 */
public enum ProcessResult {

    DECODING_ERROR(2),
    OK(0),
    OUT_OF_SEQUENCE(1),
    REJECTED(4);

    private final static ProcessResult[] VALUES = ProcessResult.values();

    public static ProcessResult fromCode(int code) {
        return BY_CODE.get(code);
    }

    public boolean isOk() {
        return this == OK;
    }

    private final byte code;

    /**
     * Mapping of code to ProcessResult
     */
    private static SparseArray<ProcessResult> BY_CODE = new SparseArray<ProcessResult>();
    static {
        for (ProcessResult element : VALUES) {
            // A repeated code fails class initialisation with an AssertionError. This guarantees
            // each code resolves to exactly one constant.
            if (BY_CODE.indexOfKey(element.code) >= 0) {
                throw new AssertionError("Non unique code");
            }
            BY_CODE.put(element.code, element);
        }
    }

    ProcessResult(int code) {
        this.code = (byte) code;
    }
}
