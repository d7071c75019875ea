/*
 * Wraps one ANT page as received, with the connection parameters of the device that sent it, as a
 * packet of type 301; the page bytes are copied when the packet is built and shown as hex in
 * toString.
 */
package packets.raw;

import app.bike.AntConnectionParams;
import app.log.FormatUtils;

import com.ralrevio.connector.packets.Packet;

/**
 * An ANT page as received, with the device it came from.
 */
public class RawAntPacket extends Packet {

    public static final int TYPE = 301;

    private final AntConnectionParams device;
    private final byte[] payload;

    public RawAntPacket(AntConnectionParams device, byte[] payload) {
        super(TYPE);
        this.device = device;
        // Cloning keeps later writes to the caller's array out of this packet.
        this.payload = payload.clone();
    }

    @Override
    public String toString() {
        return "RawAntPacket [" + device + " " + FormatUtils.toHexString(payload) + "]";
    }
}
