package app.packet.heartrate;

import com.ralrevio.connector.packets.Packet;

import app.codec.ByteUtils;

/**
 * Heart Rate Measurement (0x2A37): flags, then the rate as a uint8, or a uint16 when flag bit 0
 * is set. Energy expended and RR intervals may follow and are not read.
 */
public class HeartrateBroadcastPacket extends Packet {

    private final int bpm;

    public HeartrateBroadcastPacket(byte[] data) {
        super(39);
        final boolean uint16 = (data[0] & 0x01) != 0;
        bpm = uint16 ? ByteUtils.toUnsignedInt16(data[1], data[2]) : ByteUtils.unsigned(data[1]);
    }

    public int getBpm() {
        return bpm;
    }

    @Override
    public String toString() {
        return "HeartrateBroadcastPacket [" + bpm + " bpm]";
    }
}
