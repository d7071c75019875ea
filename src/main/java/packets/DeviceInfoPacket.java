package packets;

import kickrcfg.CalibrationResultPacket;
import com.ralrevio.common.codecs.Decoder;

/**
 * Reply to a device information read (opcode 90, the item as two bytes): the serial number, four bytes, then
 * the port, two bytes.
 */
public class DeviceInfoPacket extends CalibrationResultPacket {

    private final long serial;
    private final int port;

    public DeviceInfoPacket(Decoder decoder) {
        super(90, decoder);
        serial = decoder.getRemaining() >= 4 ? decoder.readUInt32() : 0;
        port = decoder.getRemaining() >= 2 ? decoder.readUShort() : -1;
    }

    public static byte[] create(int item) {
        return new byte[]{90, (byte) item, (byte) (item >> 8)};
    }

    public long getSerial() {
        return serial;
    }

    /** -1 when the reply carries no port. */
    public int getPort() {
        return port;
    }
}
