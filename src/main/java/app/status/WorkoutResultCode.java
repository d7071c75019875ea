/*
 * Maps integer workout result codes to constants through a SparseArray built in the static
 * initializer. fromCode returns null for codes outside 0 to 6. The code stays an int here rather
 * than being narrowed to a byte.
 */
package app.status;

import android.util.SparseArray;

public enum WorkoutResultCode {

    CANCELLED(4),
    COMPLETE(3),
    DECODING_ERROR(2),
    OK(0),
    OUT_OF_SEQUENCE(1),
    WORKOUT_NOT_FOUND(5),
    FIT_DECODING_ERROR(6);

    public static final WorkoutResultCode[] VALUES = WorkoutResultCode.values();

    public static WorkoutResultCode fromCode(int code) {
        return BY_CODE.get(code);
    }
    private final int code;

    /**
     * Mapping of code to WorkoutResultCode
     */
    private static SparseArray<WorkoutResultCode> BY_CODE = new SparseArray<WorkoutResultCode>();
    static {
        for (WorkoutResultCode element : VALUES) {
            // A repeated code aborts class initialisation, and the message names it, for example
            // "Non unique code 5".
            if (BY_CODE.indexOfKey(element.code) >= 0) {
                throw new AssertionError("Non unique code " + element.code);
            }
            BY_CODE.put(element.code, element);
        }
    }

    WorkoutResultCode(int code) {
        this.code = code;
    }
}
