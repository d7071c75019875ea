package packets.fec;

import app.crux.fecpackets.FecStatusPacket;
import app.crux.fecpackets.SpinDownAckPacket;
import app.crux.fecpackets.SpinDownResultPacket;
import app.crux.fecpackets.TopSpeedPacket;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Decodes the ANT+ fitness equipment (FE-C) pages that the trainer helpers read.
 */
public final class FecPacketDecoder {

    private static final int CALIBRATION_RESPONSE = 1;
    private static final int CALIBRATION_IN_PROGRESS = 2;
    private static final int GENERAL_FE_DATA = 16;
    private static final int COMMAND_STATUS = 71;

    private FecPacketDecoder() {
    }

    /**
     * @param decoder positioned at the page number
     * @return the packet, or null for a page not read here
     */
    public static Packet decode(Decoder decoder) {
        switch (decoder.getFirstByte() & 0xFF) {
            case GENERAL_FE_DATA:
                return new FecStatusPacket(decoder);
            case CALIBRATION_RESPONSE:
                return new SpinDownResultPacket(decoder);
            case CALIBRATION_IN_PROGRESS:
                return new TopSpeedPacket(decoder);
            case COMMAND_STATUS:
                return new SpinDownAckPacket(decoder);
            default:
                return null;
        }
    }
}
