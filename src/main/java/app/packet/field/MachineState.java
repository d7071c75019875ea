/*
 * Machine states keyed by numeric codes. fromCode looks a code up in a table that is filled from
 * values() when the class initializes, and toActivityStatus folds the ten states into the four
 * ActivityStatus values. Codes with no matching constant resolve to UNKNOWN.
 */
package app.packet.field;

import android.util.SparseArray;

public enum MachineState {

    UNKNOWN(0x00),
    IDLE(0x01),
    PAUSED(0x02),
    INUSE(0x0A),
    INUSE_WARM_UP(0x0B),
    INUSE_LOW_INTENSITY(0x0C),
    INUSE_HIGH_INTENSITY(0x0D),
    INUSE_RECOVERY(0x0E),
    INUSE_CUSTOM_STATE(0x7F),
    FINISHED(0x80);

    /**
     * Maps each code to its constant. The static block below fills it during class initialization,
     * so it is complete before any fromCode call.
     */
    private static SparseArray BY_CODE = new SparseArray();

    static {
        MachineState[] states = values();
        for (MachineState state : states) {
            BY_CODE.put(state.getCode(), state);
        }
    }

    private final int code;

    MachineState(int code) {
        this.code = code;
    }

    public static MachineState fromCode(int code) {
        MachineState state = (MachineState) BY_CODE.get(code);
        // For example, fromCode(0x0B) returns INUSE_WARM_UP, while fromCode(0x05) has no entry and
        // returns UNKNOWN rather than null.
        return state != null ? state : UNKNOWN;
    }

    public int getCode() {
        return this.code;
    }

    public ActivityStatus toActivityStatus() {
        // All six INUSE states count as ACTIVE, and both IDLE and FINISHED count as STOPPED, so
        // the mapping loses the distinction between them.
        switch (this) {
            case INUSE:
                return ActivityStatus.ACTIVE;
            case INUSE_WARM_UP:
                return ActivityStatus.ACTIVE;
            case INUSE_LOW_INTENSITY:
                return ActivityStatus.ACTIVE;
            case INUSE_HIGH_INTENSITY:
                return ActivityStatus.ACTIVE;
            case INUSE_RECOVERY:
                return ActivityStatus.ACTIVE;
            case INUSE_CUSTOM_STATE:
                return ActivityStatus.ACTIVE;
            case UNKNOWN:
                return ActivityStatus.UNKNOWN;
            case IDLE:
                return ActivityStatus.STOPPED;
            case PAUSED:
                return ActivityStatus.PAUSED;
            case FINISHED:
                return ActivityStatus.STOPPED;
            default:
                return ActivityStatus.UNKNOWN;
        }
    }
}
