package app.capability;

/**
 * The calibration types.
 */
public enum CalibrationType {

    /**
     * Calibrate wheel circumference
     */
    WHEEL_CIRCUMFERENCE,

    /**
     * Calibrate system drag spindown
     */
    SYSTEM_DRAG_SPINDOWN,

    /**
     * Calibrate brake strength spindown
     */
    BRAKE_STRENGTH_SPINDOWN,

    MANUAL_ZERO,

    /**
     * Perform a factory calibration
     */
    FACTORY_CALIBRATION,

    /**
     * Perform a slope calibration
     */
    SLOPE,

    /**
     * Perform a temperature slope calibration
     */
    TEMPERATURE_SLOPE;

    /**
     * Cached copy of values(), because every values() call allocates a new array. Callers share it
     * and must not modify its elements.
     */
    public final static CalibrationType[] VALUES = CalibrationType.values();
}
