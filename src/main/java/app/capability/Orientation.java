package app.capability;

import android.util.SparseArray;

/**
 * The orientation enum
 */
public enum Orientation {

    /**
     * Orientation face down.
     */
    FaceDown(6),

    /**
     * Orientation face up.
     */
    FaceUp(5),

    /**
     * Accelerometer not available.
     */
    NotAvailable(0),

    /**
     * Orientation right down.
     */
    RightDown(4),

    /**
     * Orientation right up.
     */
    RightUp(3),

    /**
     * Orientation top down.
     */
    TopDown(2),

    /**
     * Orientation top up.
     */
    TopUp(1);

    /**
     * Maps each code to its constant. fromCode returns null for any code that no constant has.
     */
    private static final SparseArray<Orientation> BY_CODE = new SparseArray<>();
    static {
        // Every code is unique, so no put overwrites another constant.
        for (Orientation item : Orientation.values()) {
            BY_CODE.put(item.getCode(), item);
        }
    }

    private final int code;

    Orientation(int code) {
        this.code = code;
    }

    public static Orientation fromCode(int code) {
        return BY_CODE.get(code);
    }

    public int getCode() {
        return code;
    }

}
