package app.capability;

/**
 * Tag interface to label all messages of this type
 *
 */
public interface CalorieData extends SensorMessages.Timestamped {
}
