/*
 * Decodes a single unsigned byte into a MachineState through MachineState.fromCode and keeps it
 * for getState, passing packet code 175 to Packet.
 */
package app.packet;

import app.packet.field.MachineState;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class StatePacket extends Packet {

    private final MachineState state;

    public StatePacket(Decoder decoder) {
        super(175);

        this.state = MachineState.fromCode(decoder.readUnsignedByte());
    }

    public MachineState getState() {
        return state;
    }

    @Override
    public String toString() {
        return "GCStatePacket [stateCode=" + state.toString() + "]";
    }
}
