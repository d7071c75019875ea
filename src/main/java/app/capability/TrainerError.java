/*
 * Trainer failure reasons, covering connectivity problems and speed, spin-up or spin-down
 * timeouts.
 */
package app.capability;

/**
 * The error codes.
 */
public enum TrainerError {

    CONTINUED_SPEEDUP_DURING_SPINDOWN,

    BLUETOOTH_CONNECTIVITY_ERROR,

    CONNECTION_ERROR,

    WAIT_TARGET_SPEED_TIMEOUT,

    SPIN_UP_TIMEOUT,

    SPIN_DOWN_TIMEOUT,
}
