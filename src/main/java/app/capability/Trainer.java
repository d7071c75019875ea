package app.capability;

import app.units.LinearSpeed;
import app.time.TimeUtils;

public interface Trainer {

    TimeUtils SPEED_DEFAULT = TimeUtils.of(180.0);

    LinearSpeed WHEEL_DEFAULT = LinearSpeed.of(36.0);

    /**
     * There is a single listener setter; unlike the sensor capabilities, there is no remove
     * method.
     */
    void setListener(TrainerListener listener);

    /**
     * Reported to the listener through onStateChanged.
     */
    enum TrainerState {
        READY,
        WARMING_UP,
        BRAKE_OFF_SPINUP,
        BRAKE_OFF_SPINDOWN,
        BRAKE_ON_SPINUP,
        BRAKE_ON_SPINDOWN,
        FINALIZING
    }

    /**
     * Reported through TrainerListener.onError. This is a different type from the top-level
     * TrainerError, so values are not interchangeable between them.
     */
    enum TrainerErrorCode {
        KICKR_NOT_PROVIDING_DATA,

        /**
         * The operation was aborted.
         */
        ABORTED,
        CONTINUED_SPEEDUP_DURING_SPINDOWN,
        /**
         * Start warmup request failed.
         */
        START_WARMUP_REQUEST_FAILED,
        /**
         * Start brake off request failed.
         */
        START_BRAKE_OFF_REQUEST_FAILED,
        /**
         * Start brake on request failed.
         */
        START_BRAKE_ON_REQUEST_FAILED,
        /**
         * Set brake strength request failed.
         */
        SET_BRAKE_STRENGTH_REQUEST_FAILED,
        /**
         * Read brake model strength request failed.
         */
        READ_BRAKE_MODEL_STRENGTH_REQUEST_FAILED,
        /**
         * The device did not respond in time.
         */
        START_WARMUP_RSP_TIMEOUT,
        /**
         * The device did not respond in time.
         */
        START_BRAKE_OFF_RSP_TIMEOUT,
        /**
         * The device did not respond in time.
         */
        START_BRAKE_ON_RSP_TIMEOUT,
        /**
         * The device did not respond in time.
         */
        SET_BRAKE_STRENGTH_RSP_TIMEOUT,
        /**
         * Start warmup request flagged as failed.
         */
        START_WARMUP_RSP_FAILED,
        /**
         * Start brake off request flagged as failed.
         */
        START_BRAKE_OFF_RSP_FAILED,
        /**
         * Start brake on request flagged as failed.
         */
        START_BRAKE_ON_RSP_FAILED,
        /**
         * Set brake strength request flagged as failed.
         */
        SET_BRAKE_STRENGTH_RSP_FAILED,
        /**
         * Read brake model strength request flagged as failed.
         */
        READ_BRAKE_MODEL_STRENGTH_RSP_FAILED,
        /**
         * One timeout per spin phase, covering brake off and on, up and down, to match the four
         * spin states in TrainerState.
         */
        BRAKE_OFF_SPINUP_TIMEOUT,
        BRAKE_ON_SPINUP_TIMEOUT,
        BRAKE_OFF_SPINDOWN_TIMEOUT,
        BRAKE_ON_SPINDOWN_TIMEOUT,
    }

    /**
     * Empty type; onCommandAck and onCommandFailed pass a Command back to the listener.
     */
    interface Command {}

    interface TrainerListener {

        void onCommandAck(Command command);
        void onCommandFailed(Command command);
        void onPowerChanged(double power);
        void onStateChanged(TrainerState state);
        void onError(TrainerErrorCode error);
    }
}
