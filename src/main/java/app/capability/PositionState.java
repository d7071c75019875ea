package app.capability;

import android.util.SparseArray;

/**
 * The state of a bike position.
 *
 */
public enum PositionState {

    /**
     * Position is not available.
     */
    NOT_AVAILABLE(0),

    /**
     * Position is unknown.
     */
    UNKNOWN(1),

    /**
     * Position is sitting.
     */
    SITTING(2),

    /**
     * Position is standing.
     */
    STANDING(3),

    /**
     * Invalid position.
     */
    INVALID(255);

    private final byte code;

    PositionState(int code) {
        this.code = (byte) code;
    }

    /**
     * Filled from values() in the static block. Constants exist before static initialisers run, so
     * every constant is present in the table.
     */
    private static final SparseArray<PositionState> byCode
            = new SparseArray<>();

    static {
        for (PositionState value : values()) {
            byCode.put(value.getCode(), value);
        }
    }

    /**
     * Returns null for any code with no matching constant, for example 4.
     */
    public static PositionState fromCode(int code) {
        return byCode.get(code);
    }

    private int getCode() {
        return code & 0xFF;
    }

}
