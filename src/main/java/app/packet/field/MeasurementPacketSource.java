package app.packet.field;

import app.capability.SensorMessages;

/**
 * A timed set of fitness equipment measurements.
 */
public interface MeasurementPacketSource extends SensorMessages.Timestamped {

}
