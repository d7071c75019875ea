package app.crux.fecpackets;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Fitness equipment page 71, command status: the status of the last command (byte 3): 0 passed,
 * 1 failed, 2 not supported, 3 rejected, 0xFF no command received yet.
 */
public class SpinDownAckPacket extends Packet {

    private static final int STATUS_PASS = 0;

    private static final int STATUS_NONE = 0xFF;

    private final int status;

    /**
     * @param decoder positioned at the page number
     */
    public SpinDownAckPacket(Decoder decoder) {
        super(0xEE);
        decoder.readBytes(3);
        status = decoder.readUnsignedByte();
    }

    public boolean isAccepted() {
        return status == STATUS_PASS;
    }

    /**
     * The command status, null while no command has been received.
     */
    public Integer getAckValue() {
        return status == STATUS_NONE ? null : status;
    }

    @Override
    public String toString() {
        return "SpinDownAckPacket [status=" + status + "]";
    }
}
