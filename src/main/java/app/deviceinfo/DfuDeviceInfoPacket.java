package app.deviceinfo;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

/**
 * What a device in firmware update mode tells of itself, through its firmware update control
 * point: the request is the opcode alone, the answer the opcode and the info bytes.
 */
public class DfuDeviceInfoPacket extends Packet {

    public static final int OPCODE = 0x0A;

    private final byte[] info;

    public DfuDeviceInfoPacket(byte[] info) {
        super(14);
        this.info = info;
    }

    public static byte[] getDfuInfoRequestBytes() {
        return new byte[]{OPCODE};
    }

    /**
     * @param decoder positioned after the opcode
     */
    public static DfuDeviceInfoPacket decode(Decoder decoder) {
        return new DfuDeviceInfoPacket(decoder.readRemainingBytes());
    }

    public byte[] getInfo() {
        return info;
    }

    @Override
    public String toString() {
        return "DfuDeviceInfoPacket [info=" + Arrays.toString(info) + "]";
    }
}
