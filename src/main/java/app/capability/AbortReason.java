package app.capability;

/**
 * These constants have no numeric codes; only the name and ordinal identify each one.
 */
public enum AbortReason {
    /** Aborted */
    ABORTED,
    /** Timeout */
    TIMEOUT,
    /** Bluetooth Error */
    BLUETOOTH_ERROR,
    /** Failed to parse message */
    PARSE_ERROR,
    /** Invalid serial input */
    INVALID_SERIAL_INPUT,
    /** Error Setting Serial */
    ERROR_SETTING_SERIAL,
    /** Spindown unsuccessful */
    SPINDOWN_UNSUCCESSFUL,
    /** Error setting brake strength */
    ERROR_SETTING_BRAKE_STRENGTH,
    /** Spindown not available */
    SPINDOWN_UNAVAILABLE,
    /** Error rebooting device */
    ERROR_REBOOTING_DEVICE
}
