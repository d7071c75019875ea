package ant.codec;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import tyre.TyrePressurePacket;

/**
 * Decodes the pages of an ANT+ tyre pressure sensor.
 */
public final class PacketFactory {

    /** The main data page, which carries the pressure. */
    private static final int MAIN_DATA_PAGE = 1;

    private PacketFactory() {
    }

    /**
     * @param decoder positioned at the page number
     * @return the packet, or null for a page that carries no reading
     */
    public static Packet decode(Decoder decoder) {
        switch (decoder.getFirstByte() & 0xFF) {
            case MAIN_DATA_PAGE:
                return new TyrePressurePacket(decoder);
            default:
                return null;
        }
    }
}
