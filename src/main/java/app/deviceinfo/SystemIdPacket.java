/*
 * Holds the bytes remaining in the decoder as a system identifier, unparsed and untrimmed, and
 * passes 47 to Packet.
 */
package app.deviceinfo;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

public class SystemIdPacket extends Packet {

    private final byte[] systemId;

    public SystemIdPacket(Decoder decoder) {
        super(47);
        this.systemId = decoder.readRemainingBytes();
    }

    /**
     * Returns a copy, so callers that change the array cannot alter the stored identifier.
     */
    public byte[] getSystemId() {
        return Arrays.copyOf(systemId, systemId.length);
    }

    @Override
    public String toString() {
        return "SystemIdPacket" + " [systemId=" + Arrays.toString(systemId) + "]";
    }

}
