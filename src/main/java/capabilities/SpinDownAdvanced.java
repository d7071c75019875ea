package capabilities;

import app.capability.SensorMessages;
import app.time.TimeUtils;
import app.units.LinearSpeed;

/**
 * The spin-down calibration of a trainer: warm-up, a spin-down with the brake off and one with
 * the brake on, from which the brake factor follows.
 */
public interface SpinDownAdvanced extends SensorMessages {

    /** Each spin-down starts once the wheel is past this speed. */
    LinearSpeed SPINUP_TARGET_SPEED = LinearSpeed.fromKph(35);

    /** How long the trainer warms up before the first spin-down. */
    TimeUtils WARMUP_DURATION = TimeUtils.fromSeconds(10 * 60);

    enum SpinDownState {
        READY, WARMING_UP, BRAKE_OFF_SPINUP, BRAKE_OFF_SPINDOWN, BRAKE_ON_SPINUP, BRAKE_ON_SPINDOWN, FINALIZING
    }

    enum SpinDownFailure {
        ABORTED,
        KICKR_NOT_PROVIDING_DATA,
        CONTINUED_SPEEDUP_DURING_SPINDOWN,
        START_WARMUP_REQUEST_FAILED,
        START_WARMUP_RSP_FAILED,
        START_WARMUP_RSP_TIMEOUT,
        START_BRAKE_OFF_REQUEST_FAILED,
        START_BRAKE_OFF_RSP_FAILED,
        START_BRAKE_OFF_RSP_TIMEOUT,
        BRAKE_OFF_SPINUP_TIMEOUT,
        BRAKE_OFF_SPINDOWN_TIMEOUT,
        START_BRAKE_ON_REQUEST_FAILED,
        START_BRAKE_ON_RSP_FAILED,
        START_BRAKE_ON_RSP_TIMEOUT,
        BRAKE_ON_SPINUP_TIMEOUT,
        BRAKE_ON_SPINDOWN_TIMEOUT,
        READ_BRAKE_MODEL_STRENGTH_REQUEST_FAILED,
        READ_BRAKE_MODEL_STRENGTH_RSP_FAILED,
        SET_BRAKE_STRENGTH_REQUEST_FAILED,
        SET_BRAKE_STRENGTH_RSP_FAILED,
        SET_BRAKE_STRENGTH_RSP_TIMEOUT
    }

    interface SpinDownResult {
        float getTemperature();

        float getTime();
    }

    interface Listener {
        void onSpinDownStateChanged(SpinDownState state);

        void onBrakeOffSpindownResult(SpinDownResult result);

        void onBrakeOnSpindownResult(SpinDownResult result);

        void onBrakeFactorDetermined(double brakeFactor);

        void onSpinDownFailed(SpinDownFailure failure);
    }

    void addListener(Listener listener);
}
