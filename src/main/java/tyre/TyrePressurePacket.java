package tyre;

import app.capability.PowerListener;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * The main data page of an ANT+ tyre pressure sensor: after the page number, the pressure as an
 * unsigned 16-bit value in millibar, 0xFFFF when the sensor has no reading.
 */
public class TyrePressurePacket extends Packet implements PowerListener {

    private final double pressureBar;

    /**
     * @param decoder positioned at the page number
     */
    public TyrePressurePacket(Decoder decoder) {
        super(272);
        decoder.readUnsignedByte();
        int millibar = decoder.readUShort();
        pressureBar = millibar == 0xFFFF ? -1 : millibar / 1000.0;
    }

    /** The pressure in bar, negative when the sensor sent none. */
    public double getPressure() {
        return pressureBar;
    }

    @Override
    public String toString() {
        return "TyrePressurePacket [" + pressureBar + " bar]";
    }
}
