package wsdp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Diagnostic data that fits in one notification (opcode 1 of 0xE03B): the raw CLM bytes.
 */
public class ClmDataPacket extends Packet {

    private final byte[] payload;

    public ClmDataPacket(Decoder decoder) {
        super(317);
        payload = decoder.readRemainingBytes();
    }

    public byte[] getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "ClmDataPacket [" + payload.length + " bytes]";
    }
}
