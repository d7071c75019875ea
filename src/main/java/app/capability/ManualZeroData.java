package app.capability;

/**
 * The result of a manual zero (offset compensation) of a power meter.
 */
public interface ManualZeroData {
}
