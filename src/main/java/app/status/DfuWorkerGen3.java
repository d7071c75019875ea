package app.status;

/**
 * A wifi network that a bike computer knows.
 */
public interface DfuWorkerGen3 {
}
