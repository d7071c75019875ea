package ppm;

import com.ralrevio.connector.packets.Packet;

/**
 * A message of a Pioneer pedal power meter (PPM).
 */
public abstract class PpmMessage extends Packet {

    protected PpmMessage(int type) {
        super(type);
    }
}
