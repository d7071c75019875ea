package brareno;

import com.ralrevio.connector.packets.Packet;

/**
 * Base of the packets that the head unit's configuration characteristic (0xE019) carries.
 */
public abstract class DevicePacket extends Packet {

    protected DevicePacket(int type) {
        super(type);
    }
}
