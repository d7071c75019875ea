package app.capability;

/**
 * Tag interface.
 */
public interface ListenerMarker extends SensorMessages.Timestamped {

}
