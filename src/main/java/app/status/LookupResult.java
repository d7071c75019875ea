package app.status;

import android.util.SparseArray;

/**
 * Enumeration representing the possible results of a lookup operation.
 */
public enum LookupResult {

    /** Lookup without record found */
    NOT_FOUND(1),
    /** Lookup successful */
    OK(0);

    public static final LookupResult[] VALUES = LookupResult.values();

    /**
     * Returns null for any code other than 0 or 1.
     */
    public static LookupResult fromCode(int code) {
        return BY_CODE.get(code);
    }
    private final int code;

    /**
     * Mapping of code to LookupResult
     */
    private static SparseArray<LookupResult> BY_CODE = new SparseArray<LookupResult>();
    static {
        for (LookupResult element : VALUES) {
            // A duplicate code fails class initialisation, so lookups can never be ambiguous.
            if (BY_CODE.indexOfKey(element.code) >= 0) {
                throw new AssertionError("Non unique code");
            }
            BY_CODE.put(element.code, element);
        }
    }

    LookupResult(int code) {
        this.code = code;
    }
}
