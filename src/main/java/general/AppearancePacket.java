/*
 * Decodes the Appearance value into one uint16, which toString shows as a raw number.
 */
package general;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Appearance (0x2A01): the uint16 category of the device.
 */
public class AppearancePacket extends Packet {

    private final int appearance;

    public AppearancePacket(Decoder decoder) {
        super(107);
        appearance = decoder.readUShort();
    }

    @Override
    public String toString() {
        return "AppearancePacket [" + appearance + "]";
    }
}
