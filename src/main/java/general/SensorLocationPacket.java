/*
 * Reads the sensor location as one unsigned byte, 0 to 255, through a static decode factory;
 * toString shows the raw code.
 */
package general;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Sensor Location (0x2A5D): one byte naming where the sensor is mounted.
 */
public class SensorLocationPacket extends Packet {

    private final int location;

    private SensorLocationPacket(int location) {
        super(109);
        this.location = location;
    }

    public static SensorLocationPacket decode(Decoder decoder) {
        return new SensorLocationPacket(decoder.readUnsignedByte());
    }

    @Override
    public String toString() {
        return "SensorLocationPacket [" + location + "]";
    }
}
