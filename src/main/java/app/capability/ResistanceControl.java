package app.capability;

import android.util.SparseArray;

public interface ResistanceControl {

    /**
     * The trainer resistance mode.
     */
    enum ResistanceMode {

        /**
         * Erg mode
         */
        ERG(2),

        /**
         * FTP mode
         */
        FTP(5),

        /**
         * Trainer is off
         */
        NONE(0),

        /**
         * Resistance mode
         */
        RESISTANCE(4),

        /**
         * Sim mode
         */
        SIM(3),

        /**
         * Standard mode
         */
        STANDARD(1);

        /**
         * Holds one copy of values(), since each values() call returns a new array.
         */
        public static final ResistanceMode[] VALUES = ResistanceMode.values();

        private final int code;

        ResistanceMode(int code) {
            this.code = code;
        }

        /**
         * Declaration order differs from code order. Lookup goes by code only, so reordering
         * constants changes nothing here.
         */
        private static SparseArray<ResistanceMode> byCode = new SparseArray<>();

        static {
            for (ResistanceMode e : VALUES) {

                // A duplicate code throws AssertionError during class initialisation, so
                // ResistanceMode can never load with two constants sharing a code.
                if (byCode.indexOfKey(e.code) >= 0) {
                    throw new AssertionError("Non unique code " + e.code);
                }

                byCode.put(e.code, e);
            }
        }

        /**
         * Returns null for any code outside 0 to 5.
         */
        public static ResistanceMode fromCode(int code) {
            return byCode.get(code);
        }
    }

    /**
     * Return the current power in Watts.
     *
     * @return Power in watts.
     */
    /**
     * Hears the trainer's answers to mode and setting requests.
     */
    interface ResponseListener {

        void onReadModeResponse(boolean success, ResistanceMode mode);

        void onSetModeResponse(boolean success, ResistanceMode mode);

        void onSetGradeResponse(boolean success);

        void onSetRollingResistanceResponse(boolean success);

        void onSetWheelCircumferenceResponse(boolean success);

        void onSetWindResistanceResponse(boolean success);

        void onSetWindSpeedResponse(boolean success);
    }

    /**
     * Hears a spin down calibration start, end with its result, or fail.
     */
    interface SpindownListener {

        void onSpindownStarted();

        void onSpindownComplete(Marker result);

        void onSpindownFailed(TrainerError error);
    }

    float getPower();
}
