package powermeasurement;

import com.ralrevio.common.codecs.Decoder;

import app.packet.BikeDataPacket;

/**
 * A Cycling Power Measurement (0x2A63) as BtleDevice receives it, decoded by BikeDataPacket.
 */
public abstract class CpmmPacket extends BikeDataPacket {

    protected CpmmPacket(int type, Decoder decoder) {
        super(type, decoder);
    }
}
