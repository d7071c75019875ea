package app.capability;

/**
 * Tag interface to label all messages of this type
 *
 */
public interface HeartrateData extends SensorMessages.Timestamped {
}
