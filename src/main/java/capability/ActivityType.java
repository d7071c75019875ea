package capability;

import app.capability.SensorMessages;

/**
 * A GPS fix as the GPS device publishes it.
 */
public interface ActivityType extends SensorMessages.Timestamped {
}
