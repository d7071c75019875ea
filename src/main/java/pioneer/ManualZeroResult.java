package pioneer;

/**
 * Result of a manual zero calibration of a pedal.
 */
public interface ManualZeroResult {
}
