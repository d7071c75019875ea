/*
 * Builds the sensor mode request and holds the matching response of type 292. The outer class
 * cannot be instantiated.
 */
package packet;

import ppm.PpmMessage;

/**
 * Sensor mode of a Pioneer pedal.
 */
public final class SensorModePacket {

    private SensorModePacket() {
    }

    /**
     * The page is 0xE0, command 1, argument 0, then five 0xFF bytes.
     */
    public static byte[] request() {
        return PioneerCommand.encode(PioneerCommand.GET_SENSOR_MODE, 0);
    }

    public static class SensorModeResponse extends PpmMessage {
        private final int sensorMode;

        public SensorModeResponse(int sensorMode) {
            super(292);
            this.sensorMode = sensorMode;
        }

        public int getSensorMode() {
            return sensorMode;
        }
    }
}
