/*
 * Declares no methods beyond those inherited from SensorMessages.Timestamped.
 */
package app.packet.field;

import app.capability.SensorMessages;

public interface WorkoutTargetListener extends SensorMessages.Timestamped {
}
