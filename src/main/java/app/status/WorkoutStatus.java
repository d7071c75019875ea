package app.status;

/**
 * The state of the workout on a bike computer.
 */
public interface WorkoutStatus {
}
