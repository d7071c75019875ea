package app.capability;

/**
 * Tag interface to label all messages of this type
 *
 */
public interface FirmwareDebugDataType extends SensorMessages.Timestamped {
}
