package app.status;

/**
 * The answer to setting the workout state on a bike computer.
 */
public interface SetWorkoutStatusResult {
}
