/*
 * Wraps a state name decoded as a string from the decoder, passes packet code 176 to Packet and
 * shows the name in toString.
 */
package app.packet;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class StateNamePacket extends Packet {

    private final String stateName;

    public StateNamePacket(Decoder decoder) {
        super(176);

        this.stateName = decoder.asString();
    }

    public String getStateName() {
        return stateName;
    }

    @Override
    public String toString() {
        return "GCStateNamePacket [stateName=" + stateName + "]";
    }
}
