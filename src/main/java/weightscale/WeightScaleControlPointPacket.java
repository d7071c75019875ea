/*
 * Packet subclass constructed with code 71 that holds no fields of its own and prints as an empty
 * packet.
 */
package weightscale;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class WeightScaleControlPointPacket extends Packet {

    public WeightScaleControlPointPacket(Decoder decoder) {
        super(71);
    }

    @Override
    public String toString() {
        return "WeightScaleControlPointPacket []";
    }

}
