package app.status;

/**
 * The state of a bike computer's sensor manager.
 */
public interface SensorManagerStatus {
}
