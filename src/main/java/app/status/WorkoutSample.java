package app.status;

/**
 * One sample of a workout on a bike computer.
 */
public interface WorkoutSample {
}
